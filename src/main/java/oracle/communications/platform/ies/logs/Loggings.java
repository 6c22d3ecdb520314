/*
 * Logging facade with one method per java.util.logging level plus error, each taking its message
 * as an Object.
 */
package oracle.communications.platform.ies.logs;

public interface Loggings {
	
	void finest(Object message);
	
	void finer(Object message);
	
	void fine(Object message);
	
	void config(Object message);
	
	void info(Object message);
	
	void warning(Object message);
	
	void severe(Object message);
	
	void error(Object message);

}
