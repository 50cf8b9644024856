package com.cydanex.autolog;

import com.cydanex.utils.StringUtils;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper class to create a PrintStreamLogger logger.
 * This can be used to output to a java print stream, out or err are suitable.
 */
public class PrintStreamLogger {

    /**
     * Class implementing the Logger interface, this writes the log lines to a PrintStream.
     */
    private static final class LoggerImpl extends Logger{

        /**
         * Trailing space separates the timestamp from the thread name in the line.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS ");
        static{    
            // Timestamps are always written in UTC whatever the host time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Number of trailing dot-separated name parts kept; with 1, "a.b.Conn" becomes "Conn".
         */
        private static final int maxNameItems = 1;

        private final Level level;
        private final PrintStream out;
        private final String name;

        private LoggerImpl(Level level,PrintStream out,String name){
            this.level = level;
            this.out = out;
            // A name with no dot, or an empty one, gives one item and is kept whole.
            String nameitems[] = name.split("\\.");
            if(nameitems.length>1){
                name = nameitems[nameitems.length-1];
                for(int n=1; n<maxNameItems; n++){
                    name = nameitems[nameitems.length-1-n] + "." + name;
                }
            }
            // Padded to 25 characters so messages line up; longer names are not cut.
            this.name = StringUtils.rightPad(name,25) + " ";
        }

        private String format(String type, Object obj){
            // SimpleDateFormat is not thread safe and is shared by all loggers
            String date;
            synchronized(dateFormat){
                date = dateFormat.format(new Date());
            }
            // Example line: "2020-01-01 00:00:00,000 main     INFO  Conn
            // started".
            return date + StringUtils.rightPad(Thread.currentThread().getName(),9) + StringUtils.rightPad(type, 6) + name + obj;
        }

        private void log(Level messageLevel,Object obj,Throwable t){
            // A message is printed only when its level is at or above the configured one.
            if(messageLevel.isGreaterOrEqual(level)){
                out.println(format(messageLevel.toString(), obj));
                if(t!=null){
                    // The stack trace goes to the same stream, right after the message line.
                    t.printStackTrace(out);
                }
            }
        }
        
        @Override
        public boolean isTraceEnabled(){
            return Level.TRACE.isGreaterOrEqual(level);
        }

        @Override
        public boolean isDebugEnabled(){
            return Level.DEBUG.isGreaterOrEqual(level);
        }

        @Override
        public boolean isInfoEnabled(){
            return Level.INFO.isGreaterOrEqual(level);
        }

        @Override
        public void trace(Object obj, Throwable t){
            log(Level.TRACE,obj,t);
        }

        @Override
        public void debug(Object obj, Throwable t){
            log(Level.DEBUG,obj,t);
        }

        @Override
        public void info(Object obj, Throwable t){
            log(Level.INFO,obj,t);
        }

        @Override
        public void warn(Object obj, Throwable t){
            log(Level.WARN,obj,t);
        }

        @Override
        public void error(Object obj, Throwable t){
            log(Level.ERROR,obj,t);
        }

        @Override
        public void fatal(Object obj, Throwable t){
            log(Level.FATAL,obj,t);
        }
    }

    /**
     * Class implementing the general ILoggerFactory interface.
     * It is instantiated by the Back-end generator
     */
    private static final class LoggerFactoryImpl implements ILoggerFactory{

        private final Level level;
        private final PrintStream out;
        private final String id;

        private LoggerFactoryImpl(Level level,PrintStream out,String id){
            this.level = level;
            this.out = out;
            this.id = id;
        }

        @Override
        public Logger getLogger(String name){
            // A new logger is built on every request; loggers are not cached.
            return new LoggerImpl(level, out, name);
        }
        
        @Override
        public String getBackendIdentifier(){
            return id;
        }
    }

    /**
    * Back-end generator for a Loggerfactory for logging with no dependencies
    */
    public static final IBackend STDOUT = new IBackend() {
        /**
        * Sets up the logging back-end printing to a PrintStream.
        * @param maxLevel the logging level.
        * @return the LogFactory to use.
        */
        @Override
        public ILoggerFactory get (Level maxLevel){
            // Always succeeds, so it is a suitable last choice in an init list.
            return new LoggerFactoryImpl(maxLevel,System.out,"STDOUT");
        }
    };


}
