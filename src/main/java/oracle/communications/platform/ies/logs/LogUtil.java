package oracle.communications.platform.ies.logs;

public class LogUtil {
	
	private  static LogUtil instance;
	
	/**
	 * Constructor for LogUtil
	 */
	private LogUtil(){
		
	}
	
	/**
	 * Get instance for logutil
	 * Singleton pattern
	 */
	public  static synchronized LogUtil getInstance()
	{
		// getInstance is synchronized, so the check and the creation happen under the class lock
		// and only one instance is made.
		if (instance== null)
		{
			instance= new LogUtil();
		}
		return instance;
	} 
	

	/**
	 * Method called from all the classes to get Loggings instance
	 * Facade pattern
	 * @return Loggings interface
	 */
	public Loggings getLogger(){
		Loggings logAdapter= new LoggingsImpl();
		return logAdapter;
	}
	
	
	/**
	 * The class argument is ignored. The result is the same kind of adapter that getLogger()
	 * returns.
	 */
	public Loggings getLogger(Class clazz){
		Loggings logAdapter= new LoggingsImpl();
		return logAdapter;
	}
}
