/*
 * Builds a logging backend that drives log4j entirely through reflection, so this code needs no
 * compile-time dependency on log4j. The LOG4J backend's get loads log4j's Logger class through the
 * system class loader and configures log4j, either from a properties file in the working directory
 * or with a console appender at the requested level. It then resolves the logging methods once and
 * passes them to LoggerFactoryImpl. Each getLogger call asks log4j for a named logger and wraps it
 * in a LoggerImpl that shares those cached Method handles. A reflective failure during setup makes
 * get return null, while failures during logging are swallowed.
 */
package com.cydanex.autolog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dispatch the call to the log4j logging class.
 * 
 * This class will search for a file called "logging.conf" in the working directory when the backend is requested, if this is not found it will configure log4j to output to console at the specified level.
 */
public class Log4jLogger {

    /**
     * The name is relative, so it resolves against the process working directory; the same string
     * goes to File.isFile and to PropertyConfigurator.configure.
     */
    private static final String defaultLogSettings = "logging.conf";

    /**
     * Class implementing the Logger interface, this accesses the underlying log4j Logger methods
     */
    private static final class LoggerImpl extends Logger{
        // Cached methods.
        private final Object obj_logger;
        /**
         * Handles resolved once by the backend: the *_ex variants take (Object, Throwable) and the
         * others take only the message. The three trace-related handles may be null.
         */
        private final Method meth_trace_ex;
        private final Method meth_debug_ex;
        private final Method meth_info_ex;
        private final Method meth_warn_ex;
        private final Method meth_error_ex;
        private final Method meth_fatal_ex;
        private final Method meth_trace;
        private final Method meth_debug;
        private final Method meth_info;
        private final Method meth_warn;
        private final Method meth_error;
        private final Method meth_fatal;
        private final Method meth_is_trace;
        private final Method meth_is_debug;
        private final Method meth_is_info;

        /**
        * Constructor only callable from LoggerFactoryImpl
        */
        private LoggerImpl(Object obj_logger,Method meth_trace_ex,Method meth_debug_ex,Method meth_info_ex,Method meth_warn_ex,Method meth_error_ex,Method meth_fatal_ex,Method meth_trace,Method meth_debug,Method meth_info,Method meth_warn,Method meth_error,Method meth_fatal,Method meth_is_trace,Method meth_is_debug,Method meth_is_info){
            this.obj_logger = obj_logger;
            this.meth_trace_ex = meth_trace_ex;
            this.meth_debug_ex = meth_debug_ex;
            this.meth_info_ex = meth_info_ex;
            this.meth_warn_ex = meth_warn_ex;
            this.meth_error_ex = meth_error_ex;
            this.meth_fatal_ex = meth_fatal_ex;
            this.meth_trace = meth_trace;
            this.meth_debug = meth_debug;
            this.meth_info = meth_info;
            this.meth_warn = meth_warn;
            this.meth_error = meth_error;
            this.meth_fatal = meth_fatal;
            this.meth_is_trace = meth_is_trace;
            this.meth_is_debug = meth_is_debug;
            this.meth_is_info = meth_is_info;
        }
        
        /**
         * A null handle means the loaded log4j lacked isTraceEnabled; that case, and any
         * invocation failure, reports false, so callers guarding trace output skip it.
         */
        @Override
        public boolean isTraceEnabled(){
            try{
                return meth_is_trace!=null && ((Boolean)meth_is_trace.invoke(obj_logger)).booleanValue();
            }catch(Exception ex){
                return false;
            }
        }

        @Override
        public boolean isDebugEnabled(){
            // No null check is needed because get fails outright if isDebugEnabled cannot be
            // found. Any exception from invoke, including one thrown inside log4j and wrapped in
            // InvocationTargetException, reads as disabled.
            try{
                return ((Boolean)meth_is_debug.invoke(obj_logger)).booleanValue();
            }catch(Exception ex){
                return false;
            }
        }

        @Override
        public boolean isInfoEnabled(){
            try{
                return ((Boolean)meth_is_info.invoke(obj_logger)).booleanValue();
            }catch(Exception ex){
                return false;
            }
        }

        @Override
        public void trace(Object obj, Throwable t){
            // When the loaded log4j has no trace(Object, Throwable), trace messages are dropped
            // rather than sent to another level.
            if(meth_trace_ex==null) return;
            try{
                // The argument array matches the (Object, Throwable) signature; exceptions are
                // ignored so a logging call never throws into its caller.
                meth_trace_ex.invoke(obj_logger, new Object[]{obj,t}); 
            }catch(Exception ex){
            }
        }

        @Override
        public void trace(Object obj){
            // Checked separately from meth_trace_ex because the trace lookups can stop partway,
            // leaving this handle null while the other is set.
            if(meth_trace==null) return;
            try{
                meth_trace.invoke(obj_logger, new Object[]{obj});
            }catch(Exception ex){
            }
        }

        @Override
        public void debug(Object obj, Throwable t){
            // The debug through fatal handles are never null, since get returns null when any of
            // them cannot be resolved.
            try{
                meth_debug_ex.invoke(obj_logger, new Object[]{obj,t}); 
            }catch(Exception ex){
            }
        }

        @Override
        public void debug(Object obj){
            try{
                meth_debug.invoke(obj_logger, new Object[]{obj});
            }catch(Exception ex){
            }
        }

        @Override
        public void info(Object obj, Throwable t){
            try{
                meth_info_ex.invoke(obj_logger, new Object[]{obj,t}); 
            }catch(Exception ex){
            }
        }

        @Override
        public void info(Object obj){
            try{
                meth_info.invoke(obj_logger, new Object[]{obj});
            }catch(Exception ex){
            }
        }

        @Override
        public void warn(Object obj, Throwable t){
            try{
                meth_warn_ex.invoke(obj_logger, new Object[]{obj,t}); 
            }catch(Exception ex){
            }
        }

        @Override
        public void warn(Object obj){
            try{
                meth_warn.invoke(obj_logger, new Object[]{obj});
            }catch(Exception ex){
            }
        }

        @Override
        public void error(Object obj, Throwable t){
            try{
                meth_error_ex.invoke(obj_logger, new Object[]{obj,t}); 
            }catch(Exception ex){
            }
        }

        @Override
        public void error(Object obj){
            try{
                meth_error.invoke(obj_logger, new Object[]{obj});
            }catch(Exception ex){
            }
        }

        @Override
        public void fatal(Object obj, Throwable t){
            try{
                meth_fatal_ex.invoke(obj_logger, new Object[]{obj,t}); 
            }catch(Exception ex){
            }
        }

        @Override
        public void fatal(Object obj){
            try{
                meth_fatal.invoke(obj_logger, new Object[]{obj});
            }catch(Exception ex){
            }
        }
    }

    /**
     * Class implementing the general ILoggerFactory interface.
     * It is instantiated by the LOG4J.get method
     */
    private static final class LoggerFactoryImpl implements ILoggerFactory{
        // Cached methods.
        private final Method meth_getLogger;
        /**
         * Same handles that every LoggerImpl receives; holding them here lets each new logger
         * reuse them instead of repeating the getMethod lookups.
         */
        private final Method meth_trace_ex;
        private final Method meth_debug_ex;
        private final Method meth_info_ex;
        private final Method meth_warn_ex;
        private final Method meth_error_ex;
        private final Method meth_fatal_ex;
        private final Method meth_trace;
        private final Method meth_debug;
        private final Method meth_info;
        private final Method meth_warn;
        private final Method meth_error;
        private final Method meth_fatal;
        private final Method meth_is_trace;
        private final Method meth_is_debug;
        private final Method meth_is_info;

        /**
        * Constructor only callable from the LOG4J backend.
        * The trace methods may be null if the log4j version does not provide them.
        */
        private LoggerFactoryImpl(Method meth_getLogger,Method meth_trace_ex,Method meth_debug_ex,Method meth_info_ex,Method meth_warn_ex,Method meth_error_ex,Method meth_fatal_ex,Method meth_trace,Method meth_debug,Method meth_info,Method meth_warn,Method meth_error,Method meth_fatal,Method meth_is_trace,Method meth_is_debug,Method meth_is_info){
            this.meth_getLogger = meth_getLogger;
            this.meth_trace_ex = meth_trace_ex;
            this.meth_debug_ex = meth_debug_ex;
            this.meth_info_ex = meth_info_ex;
            this.meth_warn_ex = meth_warn_ex;
            this.meth_error_ex = meth_error_ex;
            this.meth_fatal_ex = meth_fatal_ex;
            this.meth_trace = meth_trace;
            this.meth_debug = meth_debug;
            this.meth_info = meth_info;
            this.meth_warn = meth_warn;
            this.meth_error = meth_error;
            this.meth_fatal = meth_fatal;
            this.meth_is_trace = meth_is_trace;
            this.meth_is_debug = meth_is_debug;
            this.meth_is_info = meth_is_info;
        }
        
        @Override
        public Logger getLogger(String name){
            try{
                // Logger.getLogger is static in log4j, so the receiver is null; the name picks the
                // log4j logger for that category.
                Object obj_logger = meth_getLogger.invoke(null, new Object[]{name});
                return new LoggerImpl(obj_logger,meth_trace_ex,meth_debug_ex,meth_info_ex,meth_warn_ex,meth_error_ex,meth_fatal_ex,meth_trace,meth_debug,meth_info,meth_warn,meth_error,meth_fatal,meth_is_trace, meth_is_debug, meth_is_info);
            }catch(Exception ex){
                // The caller receives null instead of a logger if log4j throws or the invocation
                // fails.
                return null;
            }
        }
        
        /**
        * Identifies the backend of loggers made by this factory.
        * @return the backend identifier which selected this backend
        */
        @Override
        public String getBackendIdentifier(){
            // Fixed identifier that Configurator.getBackendIdentifier returns once this factory
            // has been selected.
            return "LOG4J";
        }
    }

    /**
    * Back-end generator for a Loggerfactory for logging with log4j
    */
    public static final IBackend LOG4J = new IBackend() {
        /**
        * Sets up the logging factory for the log4j back-end.
        * @param maxLevel the logging level used when no configuration file is found.
        * @return the LoggerFactory to use, or null if log4j is not available.
        */
        @Override
        public ILoggerFactory get (Level maxLevel){
            // log4j must be reachable from the system class loader; when it is absent, loadClass
            // throws and the catch below returns null.
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            try{
                Class<?> class_Logger = loader.loadClass("org.apache.log4j.Logger");
                Method meth_getLogger = class_Logger.getMethod("getLogger", new Class[]{String.class});
                // Configuration runs before the method lookups, so a later lookup failure still
                // leaves log4j configured even though get returns null.
                if(new File(defaultLogSettings).isFile()){
                    setConfigFromFile(loader,defaultLogSettings);
                }else{
                    setDefaultConfig(loader,class_Logger,maxLevel);
                }
                // These lookups are required: a NoSuchMethodException from any of them aborts get
                // with null.
                Method meth_debug_ex = class_Logger.getMethod("debug", new Class[]{Object.class, Throwable.class});
                Method meth_info_ex = class_Logger.getMethod("info", new Class[]{Object.class, Throwable.class});
                Method meth_warn_ex = class_Logger.getMethod("warn", new Class[]{Object.class, Throwable.class});
                Method meth_error_ex = class_Logger.getMethod("error", new Class[]{Object.class, Throwable.class});
                Method meth_fatal_ex = class_Logger.getMethod("fatal", new Class[]{Object.class, Throwable.class});
                Method meth_debug = class_Logger.getMethod("debug", new Class[]{Object.class});
                Method meth_info = class_Logger.getMethod("info", new Class[]{Object.class});
                Method meth_warn = class_Logger.getMethod("warn", new Class[]{Object.class});
                Method meth_error = class_Logger.getMethod("error", new Class[]{Object.class});
                Method meth_fatal = class_Logger.getMethod("fatal", new Class[]{Object.class});
                Method meth_is_debug = class_Logger.getMethod("isDebugEnabled", null);
                Method meth_is_info = class_Logger.getMethod("isInfoEnabled", null);
                Method meth_trace_ex=null;
                Method meth_trace=null;
                Method meth_is_trace=null;
                // The trace lookups have their own try so that a log4j without trace methods still
                // yields a working factory. If one lookup succeeds and a later one fails, the
                // earlier handle stays set and the rest stay null, which LoggerImpl checks handle
                // by handle.
                try{
                    meth_trace_ex = class_Logger.getMethod("trace", new Class[]{Object.class, Throwable.class});
                    meth_trace = class_Logger.getMethod("trace", new Class[]{Object.class});
                    meth_is_trace = class_Logger.getMethod("isTraceEnabled", null);
                }catch(Exception ex){//trace not available in this log4j version
                }
                return new LoggerFactoryImpl(meth_getLogger,meth_trace_ex,meth_debug_ex,meth_info_ex,meth_warn_ex,meth_error_ex,meth_fatal_ex,meth_trace,meth_debug,meth_info,meth_warn,meth_error,meth_fatal,meth_is_trace, meth_is_debug, meth_is_info);
            }catch(Exception ex){
                // A null result makes Configurator.setBackend return false, so Configurator.init
                // moves on to the next backend in its list.
                return null;
            }
        }
        
        /**
        * Setup the Log4j logging from a file
        * @param filename the filename to read from
        */
        private void setConfigFromFile(ClassLoader loader,String filename) throws Exception{
            // configure(String) is invoked statically and reads the named file as log4j
            // properties.
            Class<?> class_PropertyConfigurator = loader.loadClass("org.apache.log4j.PropertyConfigurator");
            Method meth_configure = class_PropertyConfigurator.getMethod("configure", new Class[]{String.class});
            meth_configure.invoke(null, new Object[]{filename});
        }
        
        /**
        * Set up the basic logging level and output.
        * @param maxLevel the logging level.
        */
        private void setDefaultConfig(ClassLoader loader,Class<?> class_Logger,Level maxLevel) throws Exception{
            // Layout is loaded only to give the exact parameter type that getConstructor needs to
            // find ConsoleAppender's constructor.
            Class<?> class_Layout = loader.loadClass("org.apache.log4j.Layout");
            Class<?> class_PatternLayout = loader.loadClass("org.apache.log4j.PatternLayout");
            Constructor constr_PatternLayout = class_PatternLayout.getConstructor(new Class[]{String.class});
            // Each line holds the date, the thread name padded to 6, the priority padded to 5, the
            // last category component padded to 30, then the message and a newline.
            Object obj_PatternLayout = constr_PatternLayout.newInstance(new Object[]{"%d %-6t %-5p %-30c{1} %m%n"});
            
            Class<?> class_ConsoleAppender = loader.loadClass("org.apache.log4j.ConsoleAppender");
            Constructor constr_ConsoleAppender = class_ConsoleAppender.getConstructor(new Class[]{class_Layout});
            Object obj_ConsoleAppender = constr_ConsoleAppender.newInstance(new Object[]{obj_PatternLayout});
            
            //Get valid Log4j level.
            Class<?> class_Level = loader.loadClass("org.apache.log4j.Level");
            // maxLevel maps to log4j by name: the public static field of log4j's Level named by
            // maxLevel.toString() is read.
            Field field_Level = null;
            try{
                field_Level = class_Level.getField(maxLevel.toString());
            }catch(Exception ex){
            }
            // When getField throws because log4j has no field of that name, DEBUG is used.
            if(field_Level==null){
                field_Level = class_Level.getField("DEBUG");
            }
            
            Class<?> class_Appender = loader.loadClass("org.apache.log4j.Appender");
            // A null parameter-type array selects the no-argument getRootLogger.
            Method meth_Logger_getRootLogger = class_Logger.getMethod("getRootLogger", null);
            Method meth_Logger_setLevel = class_Logger.getMethod("setLevel", new Class[]{class_Level});
            Method meth_Logger_addAppender = class_Logger.getMethod("addAppender", new Class[]{class_Appender});
            
            // Setting the level and appender on the root logger lets every named logger inherit
            // them unless configured otherwise; getRootLogger is static, so both receiver and
            // arguments are null.
            Object obj_rootLogger = meth_Logger_getRootLogger.invoke(null, null);
            meth_Logger_setLevel.invoke(obj_rootLogger, new Object[]{field_Level.get(null)});
            meth_Logger_addAppender.invoke(obj_rootLogger, new Object[]{obj_ConsoleAppender});
        }
    };


}
