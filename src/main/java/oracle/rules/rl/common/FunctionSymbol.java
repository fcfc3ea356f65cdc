package oracle.rules.rl.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.rules.rl.xml.FunctionType;
import oracle.rules.rl.xml.ParameterType;
import oracle.rules.rl.xml.TypeType;

/**
 * A symbol to define a function.
 */
public class FunctionSymbol extends Symbol {
  private List<Signature> signatures;

  /**
   * Creates a function symbol with an initial signature.
   * @param signature  A functional signature for the given function.
   */
  public FunctionSymbol(String fullName, FunctionType signature) {
    super(fullName);

    this.signatures = new ArrayList<Signature>();
    this.signatures.add(new Signature(signature.getParameter(), signature.getReturns()));
  }

  /**
   * Retrieves a signature for this function symbol, by index.
   * @param index The index of the Signature.
   * @return the signature at the given index.
   */
  public synchronized Signature getSignature(int index) {
      return signatures.get(index);
  }

  /**
   * Retrieves all signatures known for this function symbol.
   * @return the signatures
   */
  public synchronized Signature[] getSignatures() {
      return signatures.toArray(new Signature[signatures.size()]);
  }

  /**
   * Adds a signature to the symbol, if not already found.
   * @param signature the new signature
   * @return the resultant index for the signature.
   */
  public synchronized int addSignature(Signature signature) {
      // Equality of signatures is defined by Signature.equals, on the return type and parameter
      // types, so a repeated signature gets its existing index back.
      int index = signatures.indexOf(signature);
      if (index != -1) {
          return index;
      }

      signatures.add(signature);
      return signatures.size() - 1;
  }

  /**
   * Puts the signature in place of the one at the index, as a redefinition in a named ruleset
   * context does, and drops it from the end where addSignature appended it.
   */
  public synchronized void setSignature(int index, Signature signature) {
      signatures.removeIf(s -> s == signature);
      signatures.set(index, signature);
  }

  /**
   * Clones the symbol with its own copy of the Signature list.
   */
  public synchronized Object clone() {
      // The signature list is copied so the clone can add signatures without changing this symbol;
      // the Signature objects themselves are shared.
      FunctionSymbol result = (FunctionSymbol) super.clone();
      result.signatures = (List<Signature>) ((ArrayList<Signature>) this.signatures).clone();

      return result;
  }

  /**
   * This class represents a signature for the function.
   *
   */
  public static class Signature implements Serializable {
    private List<ParameterType> parameters;
    private TypeType returns;

    public Signature(List<ParameterType> parameters, TypeType  returns) {
      this.parameters = parameters;
      this.returns = returns;
    }

    public List<ParameterType> getParameters() {
      return parameters;
    }

    public TypeType getReturns() {
      return returns;
    }

    public void setReturns(TypeType type) {
      returns = type;
    }

    /**
     * Parameter names are not compared; only the count and the type of each parameter matter.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Signature))
            return false;

        if (obj == this)
            return true;

        Signature signature = (Signature) obj;

        if (!TypeTypeCache.equals(this.returns, signature.returns))
            return false;

        if (this.parameters.size() != signature.parameters.size())
            return false;

        for (int i = 0; i < this.parameters.size(); i++)
        {
            if (!TypeTypeCache.equals(this.parameters.get(i).getType(), signature.parameters.get(i).getType()))
                return false;
        }

        return true;
    }
  }
}
