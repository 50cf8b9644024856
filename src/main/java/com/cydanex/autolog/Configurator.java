package com.cydanex.autolog;

/**
 * This class must be used early (at start of program) to set up the logger to be used.
 * If no other instruction given a NULL logger will be used.
 */
public class Configurator {

    /**
     * Until a backend is set, every factory request yields the shared null factory, so log calls
     * are discarded rather than failing.
     */
    protected static ILoggerFactory currentFactory = NullLogger.NULL.get(Level.OFF);

    /**
    * A logger has been set, it is possible to get an identification on that logger 
    * @return identification name 
    */
    public static String getBackendIdentifier(){
        return currentFactory.getBackendIdentifier();
    } 

    /**
     * Set the current factory to use in the logger factory to request new logger. 
     * Do *not* change the logger once set.
     * @param maxLevel the level to log at.
     * @param backend the backend to use.
     * @return true if the backend was selected, or false if no backend selected.
     */
    public static boolean setBackend(Level maxLevel,IBackend backend){
        // A null entry is skipped, letting init move on to the next backend in the list.
        if(backend==null) return false;
        ILoggerFactory factory = backend.get(maxLevel);
        if(factory!=null){
            // Only a non-null factory replaces the current one; a backend that cannot start leaves
            // the previous factory in place.
            currentFactory = factory;
            return true;
        }
        return false;
    }

    /**
    * Try to set up a logger from the set passed in. 
    * The Logger backend has not got any configuration information when it is called.
    * @param maxLevel the logger logging level.
    * @param backend an ordered set of backends to use
    */
    public static void init(Level maxLevel,IBackend ... backend){
        // The first backend that yields a factory wins; later ones are never asked. An empty list
        // leaves the current factory unchanged.
        for(IBackend be : backend) {
            if(setBackend(maxLevel, be)) return;
        }
    }

    /**
    * Try to set up a logger from the set passed in. 
    * The Logger backend has not got any configuration information when it is called.
    * @param maxLevel the logger logging level.
    * @param backend an ordered set of backends to use
    */
    public static void init(int maxLevel,IBackend ... backend){
        init(getValidLevel(maxLevel),backend);        
    }

    /**
    * Convert int logging level to a Level.
    * @param level the int level, Invalid level will be set to Info level
    * @return the logging level to use
    */
    private static Level getValidLevel(int level){
        // Values 7 to 9, negatives and anything above 10 fall to INFO, as does 3.
        switch(level){
            default: 
                return Level.INFO;
            case 0: 
                return Level.ALL;
            case 1:  
                return Level.TRACE;
            case 2:  
                return Level.DEBUG;
            case 3:  
                return Level.INFO;
            case 4:  
                return Level.WARN;
            case 5: 
                return Level.ERROR;
            case 6:  
                return Level.FATAL;
            case 10:  
                return Level.OFF;
        }
    }        
}
