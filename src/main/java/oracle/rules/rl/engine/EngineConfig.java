/*
 * Holds engine settings supplied once through the constructor. There are getters but no setters,
 * so an instance cannot be changed after it is built. The no-argument constructor leaves the
 * fields at their defaults: a null watch config, zero for the int settings and false for bytecode
 * generation.
 */
package oracle.rules.rl.engine;

public class EngineConfig {
  private Integer watchConfig;
  private int traceConfig;
  private int traceLimit;
  private int algorithm;
  private boolean generateByteCode;
  
  public EngineConfig() {	   
  }
  
  public EngineConfig(
	Integer watchConfig,
	int traceConfig,
	int traceLimit,
	int algorithm,
	boolean generateByteCode) {
		
	this.watchConfig = watchConfig;
	this.traceConfig = traceConfig;
	this.traceLimit = traceLimit;
	this.algorithm = algorithm;
	this.generateByteCode = generateByteCode;
  }

  public Integer getWatchConfig() {
    return watchConfig;
  }

  public int getTraceConfig() {
    return traceConfig;
  }

  public int getTraceLimit() {
    return traceLimit;
  }

  public int getAlgorithm() {
    return algorithm;
  }
    
  public boolean getGenerateByteCode() {
    return generateByteCode;
  }    

}
