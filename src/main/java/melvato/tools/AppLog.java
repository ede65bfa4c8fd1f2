/*
 * Sends each message to the Android log and, once initFileLog has succeeded, also to a rotating
 * file log; logException can also write stack traces to a separate exception log. All state is
 * static, so the init methods set it for the whole process and must run before file output is
 * expected. Messages carry defaultTag as their Android tag.
 */
package melvato.tools;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppLog {
    public static String defaultTag = null;

    private static Logger fileLogger = null;
    private static Logger exceptionLogger = null;
    private static String exceptionLogFile = null;	
    

    /**
     * size is in kilobytes and count is the number of rotated files, and the handler appends to
     * existing files. Logger.getLogger returns the same logger for the same title, so a second
     * call adds a second handler.
     */
    private static Logger createLogger(String title, String path, int size, int count) throws IOException{
		Logger lg = Logger.getLogger(title);			
		FileHandler fh = new FileHandler(path,size*1024,count,true);
		fh.setFormatter(new LogFormatter());
		lg.addHandler(fh);
		lg.setLevel(Level.ALL);
		return lg;
    }
	/**
	 * The argument order is count then size. defaultTag names the file logger and must be set
	 * first. With a null path only the separator line is written, to the Android log.
	 */
	public static void initFileLog(String path,int count,int size){
		try {
	        if (path!=null){
	        	fileLogger = createLogger(defaultTag,path,size,count);
	        }
	        info("- - - - - - - - - - - - - - - - - - - - - - - - - - - - - -");
	    } catch (IOException e) {
	    	error("Error!!!!"+e);
	        fileLogger = null;
	        e.printStackTrace();
	    }		
	}
	public static void initExceptionLog(String path,int count,int size){
		try {
			// The path is kept even if opening the log fails.
			exceptionLogFile=path;
	        if (path!=null){
	        	exceptionLogger = createLogger("EXC",path,size,count);
	        }
	    } catch (IOException e) {
	    	error("Error!!!!"+e);
	        exceptionLogger = null;
	        e.printStackTrace();
	    }				
		
	}    
	public static void logWarning(String tag,String message){
	    if(fileLogger != null) fileLogger.log(Level.WARNING, message);
	    Log.w(tag, message);
	}
	public static void warn(String message){
		logWarning(defaultTag,message);
	}
	
	
	
	public static void logError(String tag,String message){
	    if(fileLogger != null) fileLogger.log(Level.ALL, message);
	    Log.e(tag, message);
	}
	public static void error(String message){
		logError(defaultTag,message);
	}
	
	public static void logDebug(String tag,String message){
	    if(fileLogger != null)fileLogger.log(Level.FINER, message);
	    Log.d(tag, message);
	}
	public static void debug(String message){
		logDebug(defaultTag,message);
	}
	
	
	public static void logInfo(String tag,String message){
	    if(fileLogger != null) fileLogger.log(Level.FINEST, message);
	    Log.i(tag, message);
	}	
	public static void info(String message){
		logInfo(defaultTag,message);
	}
	
	
	
	private static String stackTraceOf(Throwable e){
		StringWriter ss = new StringWriter();
	    PrintWriter ps = new PrintWriter(ss);     
	    e.printStackTrace(ps);
	    return ss.toString();
	}
	public static void logException(Throwable e) {
		logException(null,e);
	}
	public static void logException(String header, Throwable e) {
	    // With header "Load" the subject reads "Load Exception:" followed by the exception text;
	    // the exception log receives only the stack trace.
	    String subj = (header!=null?header+" ":"")+"Exception:"+e.toString();
	    error(subj);
	    error("Stack:"+stackTraceOf(e));
	    if(exceptionLogger!=null)exceptionLogger.log(Level.ALL, stackTraceOf(e));
	}	
	
}
