package com.cydanex.autolog;

/**
 * The logger used by the code; the back-ends subclass it.
 * Loggers are taken with {@link #getLogger(Class)}, usually in static fields before the
 * Configurator is set up, so the logger handed out follows the back-end chosen later.
 */
public abstract class Logger {

    /**
     * Passes each call to the logger of the current factory, fetched again when the factory changes.
     */
    private static final class LoggerProxy extends Logger{

        private final String name;
        /**
         * The factory target came from, compared by identity to spot a change.
         */
        private ILoggerFactory factory;
        private Logger target;

        private LoggerProxy(String name){
            this.name = name;
        }

        /**
         * Synchronized so factory and target change together when threads log during a switch.
         */
        private synchronized Logger target(){
            // Read on every call, so a logger taken before setup follows the later back-end.
            ILoggerFactory current = Configurator.currentFactory;
            if(current!=factory){
                Logger logger = current.getLogger(name);
                // A back-end that cannot make the logger is replaced by one at OFF, so calls never
                // reach null.
                target = logger!=null ? logger : NullLogger.NULL.get(Level.OFF).getLogger(name);
                factory = current;
            }
            return target;
        }

        @Override
        public boolean isTraceEnabled(){
            return target().isTraceEnabled();
        }

        @Override
        public boolean isDebugEnabled(){
            return target().isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled(){
            return target().isInfoEnabled();
        }

        /**
         * The one-argument forms are forwarded too, so the target's own versions of them are used.
         */
        @Override
        public void trace(Object obj){
            target().trace(obj);
        }

        @Override
        public void debug(Object obj){
            target().debug(obj);
        }

        @Override
        public void info(Object obj){
            target().info(obj);
        }

        @Override
        public void warn(Object obj){
            target().warn(obj);
        }

        @Override
        public void error(Object obj){
            target().error(obj);
        }

        @Override
        public void fatal(Object obj){
            target().fatal(obj);
        }

        @Override
        public void trace(Object obj, Throwable t){
            target().trace(obj, t);
        }

        @Override
        public void debug(Object obj, Throwable t){
            target().debug(obj, t);
        }

        @Override
        public void info(Object obj, Throwable t){
            target().info(obj, t);
        }

        @Override
        public void warn(Object obj, Throwable t){
            target().warn(obj, t);
        }

        @Override
        public void error(Object obj, Throwable t){
            target().error(obj, t);
        }

        @Override
        public void fatal(Object obj, Throwable t){
            target().fatal(obj, t);
        }
    }

    protected Logger(){}

    /**
     * @param cls the class whose name names the logger.
     * @return a logger that logs through the back-end set in the Configurator, now or later.
     */
    public static Logger getLogger(Class<?> cls){
        // A new proxy on each call; the back-end logger is first fetched on use, not here.
        return new LoggerProxy(cls.getName());
    }

    public abstract boolean isTraceEnabled();

    public abstract boolean isDebugEnabled();

    public abstract boolean isInfoEnabled();

    public abstract void trace(Object obj, Throwable t);

    public abstract void debug(Object obj, Throwable t);

    public abstract void info(Object obj, Throwable t);

    public abstract void warn(Object obj, Throwable t);

    public abstract void error(Object obj, Throwable t);

    public abstract void fatal(Object obj, Throwable t);

    /**
     * The one-argument forms pass a null throwable, so subclasses need only the abstract methods.
     */
    public void trace(Object obj){
        trace(obj, null);
    }

    public void debug(Object obj){
        debug(obj, null);
    }

    public void info(Object obj){
        info(obj, null);
    }

    public void warn(Object obj){
        warn(obj, null);
    }

    public void error(Object obj){
        error(obj, null);
    }

    public void fatal(Object obj){
        fatal(obj, null);
    }
}
