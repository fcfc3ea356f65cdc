package oracle.rules.rl.engine.shrt;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.rules.rl.common.ClassSymbol;
import oracle.rules.rl.common.Symbols;
import oracle.rules.rl.exceptions.EngineException;
import oracle.rules.rl.exceptions.FactClassException;
import oracle.rules.rl.exceptions.MultipleInheritanceException;
import oracle.rules.rl.exceptions.RLException;

/*
 * This class is used to provide a mapping between a java class name
 * and an object of type LoadedClass. This mapping defines for each
 * class the properties which will be available for this class. The
 * algorithm uses the bean introspection mechanism. <br>
 *
 */
public class ClassRegister implements Serializable
{

    protected HashMap<String, LoadedClass> register =
        new HashMap<String, LoadedClass>() ;

    /**
     * load class into the system, and return its instance
     * @return null if there is no context class loader
     */
    private Class loadClass( String className, RT rt )
      throws RLException
    {
      try {

        ClassLoader classLoader = Thread.currentThread().
          getContextClassLoader();

        // With no context class loader this returns null, and getLoadedClass then builds a
        // LoadedClass around a null class.
        if( classLoader == null ) return null ;

        return Class.forName( className, true, classLoader ) ;
      } catch( ClassNotFoundException e ) {
        throw rt.getExceptionFactory().createEngineException(
              "Class " + className + " not found.", e ) ;
      }
    }

    Class findClass(String className, RT rt)
      throws RLException
    {
      // Holding the lock across the lookup and the load keeps two threads from registering the
      // same name twice.
      synchronized (this)
      {
        LoadedClass lc = register.get( className ) ;
        if( lc != null ) {
          return lc.getJavaClass() ;
        } else {
          return getLoadedClass(className, rt).getJavaClass() ;
        }
      }
    }

    /**
     * Get the java class representation for the key className, load
     * the java class if necessary.
     */
    public LoadedClass getLoadedClass( String className, RT rt )
      throws RLException
    {
      synchronized (this)
      {
        LoadedClass lc = register.get( className ) ;
        if ( lc == null )
        {
            Class clazz = loadClass( className, rt ) ;
            lc = new LoadedClass( clazz ) ;

            try {
                // Registration happens only after introspection succeeds, so a failed class is not
                // cached and will be tried again on the next call.
                lc.setPropertyDescriptorMap(getPropertyDescriptors(clazz));
                register.put( className, lc ) ;
            } catch( IntrospectionException ex ) {
                throw rt.getExceptionFactory().createEngineException(
                    "Class " + className + ": property introspection error",
                    ex);
            }
        }
        return lc ;
      }
    }


    /**
     * Returns a Map containing LocalPDs for all properties that have an
     * accessible read method.  If an accessor or mutator is not defined
     * in a public class, the nearest publicly accessible form of that
     * method is looked up in the superclasses and interfaces.
     *
     * <p>The map is a LinkedHashMap on which elements are inserted in
     * property name order.
     */
    private Map<String, LocalPD> getPropertyDescriptors( Class clazz )
      throws RLException, IntrospectionException {
        // Start with a sorted Map that sorts by property name
        TreeMap sorted = new TreeMap() ;
        // Populate sorted treemap with BeanInfo'd PropertyDescriptors
        getSortedPDs(clazz, sorted) ;
        // Create a LinkedHashMap with an approximately similar size to
        // the TreeMap and fill it.
        LinkedHashMap map = new LinkedHashMap(
          (int) (sorted.size() *1.5) + 1, (float) 0.75) ;
        populatePDMap(map, clazz, sorted.values().iterator()) ;
        return map ;
    }

    /**
     * Get PropertyDescriptors for all Beans properties, recursing into
     * superinterfaces.
     */
    private void getSortedPDs( Class clazz, TreeMap map )
      throws RLException, IntrospectionException {

        // descend through superinterfaces.
        if (clazz.isInterface()) {
	    Class[] ifs = clazz.getInterfaces();
	    for (int i = 0; i < ifs.length; i++) {
	        getSortedPDs(ifs[i], map);
	    }
        }
        BeanInfo bi = Introspector.getBeanInfo(clazz) ;
        // Introspector may hand back BeanInfo for some other class; that is rejected rather than
        // used.
        if( bi.getBeanDescriptor().getBeanClass() != clazz ) {
            throw new EngineException(
              "Introspector returned bogus BeanInfo object for class "
              + bi.getBeanDescriptor().getBeanClass().getName(),
              null, null, null, 0, 0 ) ;
        }
        PropertyDescriptor[] pda = bi.getPropertyDescriptors() ;

        // Add the Property Descriptors to the TreeMap.
        for( int i = 0 ; i < pda.length ; i++ ) {
            map.put( pda[i].getName(), pda[i] ) ;
        }
    }

    /**
     * Process map entries in order and populate property descriptor map.
     */
    private void populatePDMap( Map out, Class targetClass, Iterator iter )
        throws IntrospectionException {
        while (iter.hasNext()) {
            PropertyDescriptor pd = (PropertyDescriptor) iter.next();

            Method accessor = pd.getReadMethod() ;
            // A getter declared in a non-public class cannot be invoked reflectively from outside,
            // so the nearest public declaration is looked up instead.
            if (accessor != null && ! inPublicClass(accessor)) {
                accessor = findAccessibleMethod(targetClass, accessor) ;
            }
            // A property without a usable read method is left out of the map entirely, even when
            // it has a setter.
            if (accessor == null) { // Hmmm, no read accessor?
                continue ; // Ignore
            }

            Method mutator = pd.getWriteMethod() ;
            if (mutator != null) {
                // Setters that return a value are dropped, and the property is then treated as
                // read-only.
                if (mutator.getReturnType() != Void.TYPE) {
                    mutator = null ; // Only void setters are used
                }
            }
            if (mutator != null && ! inPublicClass(mutator)) {
                mutator = findAccessibleMethod(targetClass, mutator) ;
            }
                // Creates new if necessary, and overwrites old
            LocalPD lpd = new LocalPD(pd.getName(), accessor, mutator) ;
            out.put(lpd.getName(), lpd) ;
        }
    }

    /**
     * Test if method is defined in public class (non-searching).
     */
    boolean inPublicClass( Method method ) {
        return Modifier.isPublic(method.getDeclaringClass().getModifiers()) ;
    }


    /**
     * Get a handle on the nearest publicly accessible method if possible.
     * This searches the interfaces and public superclasses in the class
     * hierarchy for the specified method, otherwise the search fails.
     */
    Method findAccessibleMethod(Class targetClass, Method method) {
        Class[] paramTypes = method.getParameterTypes() ;
        String name = method.getName() ;

        Method result = null ;

        try {
            result = targetClass.getMethod(name, paramTypes) ;
        } catch ( NoSuchMethodException ex ) {
        } catch ( SecurityException ex ) { }
        // The loop runs only when getMethod found a method whose declaring class is not public; if
        // nothing was found at all, the result is null.
        if (result != null && ! inPublicClass(result)) {
            result = null ;
            while (true) {
                if (result != null) break ;
                if (targetClass == null) break ;
                Class[] ifaces = targetClass.getInterfaces() ;
                for (int i = 0; i < ifaces.length; i++) {
                    try {
                        result = ifaces[i].getMethod(name, paramTypes) ;
                        // This break leaves only the interface loop; the outer loop then stops on
                        // its next pass because result is non-null.
                        break ;
                    } catch ( NoSuchMethodException ex ) {
                    } catch ( SecurityException ex ) { }
                }
                // The climb stops at the first public-class method or when the superclass chain
                // ends, in which case null is returned.
                targetClass = targetClass.getSuperclass() ;
                if (targetClass != null &&
                    Modifier.isPublic(targetClass.getModifiers())) {
                    try {
                        result = targetClass.getMethod(name, paramTypes) ;
                        if (! inPublicClass(result)) result = null ;
                    } catch ( NoSuchMethodException ex ) {
                    } catch ( SecurityException ex ) { }
                }
            }
        }
        return result ;
    }

    /**
     * Will update and/or insert this class in the fact class mapping.
     *
     * @param className the name of the class to factclass
     *
     * @param superClass the name of the super class of className if any.
     *      A null value means object.class
     *
     * @param hasFactClass a flag indicating if the class has specify a
     *      new factclass clause or not. If hasFactClass is false the
     *      mapping is left unchanged.
     */
    public void factclass( RT rt, String className,
                           String superClass, Set explicitProperties,
                           boolean hasFactClass,
                           boolean isAutoFactClassed )
            throws RLException {

        // When no factclass clause is given, the existing mapping is left untouched.
        if (! hasFactClass) { return; }

        synchronized (this)
        {
            // This nests inside the locks of getLoadedClass; the lock is reentrant, so the same
            // thread does not deadlock.
            LoadedClass clazz = getLoadedClass( className, rt ) ;

            if (superClass != null)
            {
                LoadedClass superClazz = getLoadedClass( superClass, rt ) ;
                clazz.setSuperClass( superClazz ) ;
            }


            clazz.setFactClassed( true ) ;
            clazz.setAutoFactClassed( isAutoFactClassed ) ;

            // Replaces any previous property set for this class, even when the class was already
            // fact-classed.
            clazz.setProperties( explicitProperties ) ;
        }
    }

	public void autoFactclass( RT rt, LoadedClass lcClass, RTCtx ctx ) 
	throws RLException {
      Symbols rlSymbols = rt.getRLSymbols() ;

	    
	  AFContext afContext = null;
		
	  synchronized (this)
	  {
                      
		try{
			// Engine-level inheritance and fact-class errors are rethrown as their runtime
			// counterparts.
			afContext = getProperties( rt, lcClass, rlSymbols, true );	
		} catch( MultipleInheritanceException mie ) {
			throw rt.getExceptionFactory().createRuntimeMultipleInheritanceException( mie );
		} catch( FactClassException fce ) {
			throw rt.getExceptionFactory().createRuntimeFactClassException( fce );
		}
		factclass(rt, /*classname*/ lcClass.getJavaClass().getName(),
                          /*superclassname*/ afContext.getSymbol().getExtends(),
                          /*properties*/ afContext.getProps(), 
                          /*isFactClassed*/ true,
                          /*isAutoFactClassed*/ true);
	  }
	}

    /**
     *A class used to collect properties and hidden properties. 
     */
    private static class AFContext
    {
      /**
       *Used to access hidden properties.
       */
      ClassSymbol symbol;
      LoadedClass javaClass;

      /**
       *Needed when computing the intersection of superType properties.
       */
      Set props = new HashSet();
    	    
      AFContext(ClassSymbol symbol,
                LoadedClass javaClass)
      { 
        this.symbol = symbol;
        this.javaClass = javaClass;
      }
    	
      ClassSymbol getSymbol() 
      {
        return symbol;
      }

      Set getProps() 
      {
        return props;
      }
      
    	
      /**
       *Merges in the context of a supertype.
       */
      void merge(AFContext afc) throws RLException, IntrospectionException
      {	
        Set superTypeHiddenProps = symbol.getHiddenProperties();

    	// A final symbol keeps its own props, and every bean property not in props is hidden,
    	// whatever the supertype says.
    	if ( symbol.isFinal() )
    	{
          /*
           *We recompute hidden properties.
           */
          superTypeHiddenProps.addAll( javaClass.getPropertyDescriptorMap().keySet() );
          superTypeHiddenProps.removeAll( props );
    		
    	}
    	else
    	{
          // A final supertype fixes the property set. The subtype takes the same set object, so
          // both then share it.
          if ( afc.getSymbol().isFinal() ) 
          {
            props = afc.getProps();
            /*
             *We recompute hidden properties.
             */
            superTypeHiddenProps.addAll( javaClass.getPropertyDescriptorMap().keySet() );
            superTypeHiddenProps.removeAll( props );
          }
          else 
          {
            // For a non-final supertype, its hidden properties are inherited and the visible set
            // is rebuilt from the bean properties.
            superTypeHiddenProps.addAll( afc.getSymbol().getHiddenProperties() );
            setPropsFromBeanProperties();    			
          }   		
        }
      }
    	
    	
      void setPropsFromBeanProperties()
      {
        // The visible properties are all bean properties minus the hidden ones.
        props.clear();
        props.addAll( javaClass.getPropertyDescriptorMap().keySet() );
        props.removeAll( symbol.getHiddenProperties() );
      }
    	
    }
    	

    private AFContext getProperties( RT rt, LoadedClass lcClass, Symbols rlSymbols, boolean isOriginalType ) 
    throws RLException, MultipleInheritanceException, FactClassException 
    {
	  try{	
        String javaName = lcClass.getJavaClass().getName();

	   	/*
	   	 *Check to see if javaName is registered in the symbol table.
	   	 */
        ClassSymbol lcCS = rlSymbols.getClass( javaName ); 
	   	
        if ( lcCS != null ) //The class is already registered in the symbol table.
        {
	          // Only the class actually requested is turned into a fact class; supertypes found
	          // during recursion are only read.
	          if ( isOriginalType ) 
	          {
	              lcCS.setFactClass( rlSymbols, null, rt.getExceptionFactory() );
	          }

	          AFContext afc = new AFContext( lcCS, lcClass );
	   		
	          Map lhm = lcCS.getProperties();
	  	
                  // An already registered class with no explicit property map falls back to its
                  // bean properties.
                  if( lhm != null )
                  {
                    afc.getProps().addAll( lhm.keySet() );
                  } else {
                    afc.setPropsFromBeanProperties();		    
                  }
	   		
	          return afc;
        }

        String packageName = "";
        String simpleName = javaName;

        // The package and simple names are worked out here but are not used below. Example:
        // "a.b.C" gives "a.b" and "C".
        int idx = javaName.lastIndexOf('.');
      
	   	if ( idx == -1 )
	   	{
	   	  //The class resides in the default package.
	   	  packageName = "";
	   	  simpleName = javaName;
	   	}
	   	else
	   	{
	   	  packageName = javaName.substring(0,idx);
	   	  simpleName = javaName.substring(idx+1);
        }

        ClassSymbol theType = new ClassSymbol( javaName );
       	
        List superTypesList = new ArrayList();

        AFContext theAFC = new AFContext( theType, lcClass );
       	
        Class superLhm = lcClass.getJavaClass().getSuperclass();

        if ( superLhm != null )
        {
          /*
           *It could be null when javaName is java.lang.Object which has
           *no superType.
           */
          LoadedClass superLcClass = rt.getClassRegister().getLoadedClass( superLhm.getName(), rt );

          lcClass.setSuperClass( superLcClass );

          // Recursion first registers every supertype symbol, so the supertype symbols exist
          // before this class's symbol is initialized.
          AFContext afcSuperType = getProperties( rt, superLcClass, rlSymbols, false );
       		
          // Merging runs in order, superclass first and then the interfaces in declaration order,
          // so a later final supertype replaces props.
          theAFC.merge( afcSuperType );
          superTypesList.add(afcSuperType.getSymbol());
        }

        Class[] interfaceLhms = lcClass.getJavaClass().getInterfaces();
       	
        for ( int idx2 = 0; idx2 < interfaceLhms.length; idx2++ )
        {
	   	  LoadedClass interfaceLcClass = rt.getClassRegister().getLoadedClass( interfaceLhms[idx2].getName(), rt );
	   		
	   	  AFContext afcInterfaceType = getProperties( rt, interfaceLcClass, rlSymbols, false );
	   		
	   	  theAFC.merge( afcInterfaceType );
	   	  superTypesList.add(afcInterfaceType.getSymbol());
        }
        	
        theType.initialize( isOriginalType,
                            /*isBuiltIn*/false,
                            superTypesList,
                            rlSymbols,
                            null,
                            rt.getExceptionFactory());
        

        // The symbol is added only after its whole supertype chain has been processed.
        rlSymbols.addClass( javaName, theType );
        	
        return theAFC;
      }catch( java.beans.IntrospectionException ie ) {
        throw rt.getExceptionFactory().createEngineException( "getProperties: Introspection error", ie );
      }
    }
    

    private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException {

	/* Read in the default serialized fields */
	s.defaultReadObject();

	try {
	    for (Iterator i = register.values().iterator(); i.hasNext();) {
		LoadedClass lc = (LoadedClass)i.next();

		// The descriptor maps are rebuilt after deserialization from the loaded classes, not read
		// from the stream.
		lc.setPropertyDescriptorMap(getPropertyDescriptors(
				lc.getJavaClass()));
	    }
	} catch (Exception ex) {
	    // Any rebuild failure comes out as an IOException that wraps the cause.
	    throw new IOException(ex.getMessage(), ex);
	}

    }

}
