package valtatix.configuration;

/**
 * An object whose whole configuration is exchanged as one string.
 */
public interface Configurable {
	
	/**
	 * Set configuration of this object
	 * @param cfg configuration
	 */
	public void setConfig(String cfg);
	
	/**
	 * Get configuration of this object
	 * @return configuration
	 */
	public String getConfig();
}
