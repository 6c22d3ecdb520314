package oracle.communications.platform.ies.logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * All state is static, so every instance shares one map of per-class loggers and one file handler.
 */
public class LoggingsImpl  implements Loggings {
	
	/**
	 * Fields for Logging adapter
	 * Adapter pattern
	 * fileHandlerObj- Object of Filehandler
	 * filename- file name of the log file
	 * loghandlrs - Used to store the loggers , class name as key and Logger as value of the map
	 * logmangr - Object of LogManager  
	 */
	private  static FileHandler fileHandlerObj;
	 private static String filename;
	 /**
	  * Keyed by the calling class name as read from the stack. An entry is added on the first
	  * message from that class.
	  */
	 private static Map<String , Logger> loghandlrs = new HashMap< String , Logger>();
	 private static LogManager logmangr = LogManager.getLogManager();
	 
	static {
		 String strSeperator= "-";
		 Calendar clsCalendarObj= Calendar.getInstance();
		 int intDate= clsCalendarObj.get(Calendar.DATE);
		 int intMonth= clsCalendarObj.get(Calendar.MONTH);
		 int intYear= clsCalendarObj.get(Calendar.YEAR);
		 StringBuffer filenameSB= new StringBuffer();
		 // Calendar.MONTH is zero-based, hence the +1. For example, day 5, month index 2 and year
		 // Y give "./ies5-3-Y.log", with no zero padding.
		 filename = filenameSB.append("./ies").append(new Integer(intDate).toString()).
				 append(strSeperator).append(new Integer(intMonth+1).toString()).append(strSeperator).
				 append(new Integer(intYear).toString()).
				 append(".log").toString();
		 
		 try{
			 // The configuration is read only if this file exists in the working directory. Any
			 // failure while reading it is swallowed, and LogManager keeps its defaults.
			 String logProps="./ieslogging.properties";
			  
			  File fileObj = new File(logProps);
			  if (fileObj.isFile()) {
			  try (FileInputStream in = new FileInputStream(fileObj)) {
			  logmangr.readConfiguration(in);
			  }
			  }
		 }catch(Exception exception){
			 
		 }
		 try{
			 // Appends, so every run of the same day writes into the one file.
			 fileHandlerObj = new FileHandler(filename, true);
		 }catch(Exception exception){
			 
		 }
	}
	
	
	/**
	 * This method is used to write the info level message into file.
	 * The message contains the class name, method name along with actual message.
	 * The info message is uses to get event messages
	 * @param message Message written in the file
	 */	
	public void info(Object message) {
		// The first message from a class registers its logger. Later messages reuse the map entry.
		String clazzName=getClazzName();
		boolean retValue= loghandlrs.containsKey(clazzName);
		if(retValue==false){
				initialise(clazzName);
		}
		formatHandlers(clazzName,getMethodName()).info("INFO="+message+"\n");
	}
	
	/**
	 * This method is used to write the config level message into file.
	 * The message contains the class name, method name along with actual message.
	 * @param message Message written in the file
	 */	
	public void config(Object message) {
		String clazzName=getClazzName();
		boolean retValue= loghandlrs.containsKey(clazzName);
		if(retValue==false){
			initialise(clazzName);
	    }
		formatHandlers(clazzName,getMethodName()).config("CONFIG="+message+"\n");
	}
	
	/**
	 * This method is used to write the severe level message into file.
	 * The message contains the class name, method name along with actual message.
	 * @param message Message written in the file
	 */	
	public void severe(Object message) {
		String clazzName=getClazzName();
		boolean retValue= loghandlrs.containsKey(clazzName);
		if(retValue==false){
			initialise(clazzName);
	    }
		formatHandlers(clazzName,getMethodName()).severe("SEVERE="+message+"\n");
	}
	
	/**
	 * This method is used to write the warning level message into file.
	 * The message contains the class name, method name along with actual message.
	 * @param message Message written in the file
	 */	
	public void warning(Object message) {
		String clazzName=getClazzName();
		boolean retValue= loghandlrs.containsKey(clazzName);
		if(retValue==false){
			initialise(clazzName);
	    }
		formatHandlers(clazzName,getMethodName()).warning("WARNING="+message+"\n");
	}
	
	/**
	 * This method is used to write the fine level message into file.
	 * The message contains the class name, method name along with actual message.
	 * @param message Message written in the file
	 */	
	public void fine(Object message) {
		String clazzName=getClazzName();
		boolean retValue= loghandlrs.containsKey(clazzName);
		if(retValue==false){
			initialise(clazzName);
	    }
		formatHandlers(clazzName,getMethodName()).fine("FINE="+message+"\n");
	}
	
	/**
	 * This method is used to write the finer level message into file.
	 * The message contains the class name, method name along with actual message.
	 * @param message Message written in the file
	 */	
	public void finer(Object message) {
		String clazzName=getClazzName();
		boolean retValue= loghandlrs.containsKey(clazzName);
		if(retValue==false){
			initialise(clazzName);
	    }
		formatHandlers(clazzName,getMethodName()).finer("FINER="+message+"\n");
	}
	
	/**
	 * This method is used to write the finest level message into file.
	 * The message contains the class name, method name along with actual message.
	 * @param message Message written in the file
	 */	
	public void finest(Object message) {
		String clazzName=getClazzName();
		boolean retValue= loghandlrs.containsKey(clazzName);
		if(retValue==false){
			initialise(clazzName);
	    }
		formatHandlers(clazzName,getMethodName()).finest("FINEST"+message+"\n");
	}
	
	/**
	 * This method is used to write the stacktrace in case exception/error 
	 * messages are to be logged. The message contains the class name, 
	 * method name along with actual message.
	 * @param message Throwable Object
	 */	
	public void error(Object message) {	
		// Class and method names are resolved here from the stack. The message must be a
		// Throwable.
		severe(getClazzName(),getMethodName(),generateStackTrace((Throwable)message));
		
	}
	
	/**
	 * This method is used to write the sevrity level message into file.
	 * The message contains the class name, method name along with actual message. 
	 * First param contains the class name, second param contains the method name
	 * and third param contains the message to be written in the log file
	 * @param clazzName Name of the class
	 * @param mtdName Name of the method
	 * @param obj Message to be logged 
	 */
	public void severe(String clazzName,String mtdName,String obj) {
		boolean retValue= loghandlrs.containsKey(clazzName);
		if(retValue==false){
			initialise(clazzName);
	    }
		formatHandlers(clazzName,mtdName).severe("SEVERE="+obj+"\n");
	}
	
	/**
	 * This method registers the logger for the given class name
	 * and sets the formatter on its first handler.
	 * @param clazz Class Name 
	 */
	public void initialise(String clazz){
		Logger filelogger = Logger.getLogger(clazz);
		// With parent handlers turned off, records reach only this logger's own handlers and skip
		// the root logger's.
		filelogger.setUseParentHandlers(false);

		if (fileHandlerObj!=null)
			filelogger.addHandler(fileHandlerObj);
		Handler[] han =filelogger.getHandlers();
		// The logger's first handler must be a FileHandler. With no handlers this throws
		// ArrayIndexOutOfBoundsException, and with another handler type it throws
		// ClassCastException.
		FileHandler filHand= (FileHandler)han[0];
		filHand.setFormatter(new MyFormat(clazz));
		loghandlrs.put(clazz,filelogger);
		
	}
	
	/**
	 * This Method sets the formatter for every log message.
	 * Sets a formatter with the class and method name on the logger's first handler
	 * @param clazz Class Name to be set into logging Message
	 * @param mtdname Method Name to be set into logging Message
	 * @return Logger
	 */
	public Logger formatHandlers(String clazz,String mtdname){
		Logger filelogger = loghandlrs.get(clazz);							
		// The handler's formatter is replaced on every message, so the header shows the class and
		// method of the latest call.
		Handler[] han =filelogger.getHandlers();
		FileHandler filHand= (FileHandler)han[0];
		filHand.setFormatter(new MyFormat(clazz,mtdname));
		return filelogger;
	}
	
	/**
	 * This method is used to get the method name depending on the method from where
	 * logging is called the method name will be referred
	 * @return String Method Name
	 */	
	protected String getMethodName(){
		int arrayIndex=0;
		StackTraceElement[] stkTrceArry = Thread.currentThread().getStackTrace();
		// This skips the getStackTrace frame and the frames of this package, leaving the caller
		// outside the logging classes.
		arrayIndex=calculateArayIndex(stkTrceArry);
		return stkTrceArry[arrayIndex].getMethodName();
	}
	
	/**
	 * This method is used to get the Class Name depending on the method from where
	 * logging is called the classs name will be referred
	 * @return String Class Name
	 */	
	protected String getClazzName(){
	    int arrayIndex=0;
		StackTraceElement[] stkTrceArry = Thread.currentThread().getStackTrace();
		arrayIndex=calculateArayIndex(stkTrceArry);
		return stkTrceArry[arrayIndex].getClassName();	
	}
	
	/**
	 * This method is used to calculate the stack trace of the exception. 
	 * @param e throwable
	 * @return String
	 */
	private String generateStackTrace(Throwable e){
		StringWriter sw = new StringWriter();
		// The full trace, including causes, is written into the string buffer.
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();	
		return sw.toString();
	}
	
	/**
	 * This method is the calculate the index of the array.
	 * The index varies depending upon the method or class from where the 
	 * the logging methods are called and the stacktrace index will change accordingly
	 * @param stkTrceArry StackTraceElement[]
	 * @return index
	 */
	protected int calculateArayIndex(StackTraceElement[] stkTrceArry){
		int arrayIndex=0;
		String clazzName="";
		CharSequence charThread="Thread";
		CharSequence charLogs="logs";
		// The first frame whose class name contains neither "Thread" nor "logs" is taken. A caller
		// whose own class name contains either string is skipped, so its caller is reported
		// instead. If every frame matches, index 0 is returned.
		for (int i=0; i<stkTrceArry.length; i++){
			clazzName= stkTrceArry[i].getClassName();
			if(((!clazzName.contains(charThread)) && (!clazzName.contains(charLogs))))
			{
				arrayIndex=i;
				break;
			}
		}	
		return arrayIndex;
	}
	
}
