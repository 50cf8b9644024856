package com.cydanex.autolog;

/**
 * Logger with a method to discard logging (but does have checks to avoid evaluating the log object)
 */
public class NullLogger {

    /**
     * Only the static NULL backend is meant for use.
     */
    private NullLogger(){}

    /**
    * Absolutely shared null logger
    */
    private static final Logger nullLogger = new Logger(){
        // The enabled checks report false so callers can skip building costly log messages.
        @Override
        public boolean isTraceEnabled(){
            return false;
        }

        @Override
        public boolean isDebugEnabled(){
            return false;
        }

        @Override
        public boolean isInfoEnabled(){
            return false;
        }

        @Override
        public void trace(Object obj,Throwable e){
        }

        @Override
        public void debug(Object obj,Throwable e){
        }

        @Override
        public void info(Object obj, Throwable e){
        }

        @Override
        public void warn(Object obj, Throwable e){
        }

        @Override
        public void error(Object obj, Throwable e){
        }

        @Override
        public void fatal(Object obj, Throwable e){
        }
    };

    /**
    * Absolutely shared null logger factory
    */
    private static final ILoggerFactory nullFactory = new ILoggerFactory(){
        @Override
        public Logger getLogger(String name){
            return nullLogger;
        }
        @Override
        public String getBackendIdentifier(){
            return "NULL";
        }
    };

    /**
    * Back-end generator for a Loggerfactory  which does not log.
    */
    public static final IBackend NULL = new IBackend() {
        /**
        * Get the null logger factory.
        * @param maxLevel not used.
        * @return the previously generated logger factory.
        */
        @Override
        public ILoggerFactory get (Level maxLevel){
            // The same factory is returned every time, and every logger it gives is the one shared
            // instance.
            return nullFactory;
        }
    };

}
