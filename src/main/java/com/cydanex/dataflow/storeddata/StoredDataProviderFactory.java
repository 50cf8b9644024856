/*
 * Builds a provider from a URI by its scheme. jdbc loads a database provider by class name, http
 * and file yield URL-based providers, and tcp yields a socket provider for the URI's host and
 * port. A null URI or any other scheme gives null.
 */
package com.cydanex.dataflow.storeddata;

import com.cydanex.asio.IOService;
import com.cydanex.dataflow.storeddata.tcp.StoredDataProviderTCP;
import com.cydanex.dataflow.storeddata.url.StoredDataProviderUrl;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;

public class StoredDataProviderFactory {

    /**
     * Loads the class by name through the system class loader, so there is no compile-time
     * dependency on it. Any failure, such as a missing class or constructor, returns null, the
     * same result as an unknown scheme.
     */
    private static IStoredDataProvider makeDbInstance() {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        try {
            @SuppressWarnings("unchecked")
            Class<IStoredDataProvider> clazz = (Class<IStoredDataProvider>)
                    loader.loadClass("com.cydanex.dataflow.storeddata.database.StoredDataProviderDatabase");
            return clazz.getConstructor().newInstance();            
        } catch (Exception ex) {
            return null;
        }
    }
    
    public static IStoredDataProvider createFromUri(URI uri, IOService service) throws MalformedURLException {
        if (uri == null)
            return null;
        
        String scheme = uri.getScheme();
        if ("jdbc".equals(scheme)) {
            return makeDbInstance();
        }
        if ("http".equals(scheme)) {
            return new StoredDataProviderUrl(uri.toURL());
        }
        if ("file".equals(scheme)) {
            String path = uri.getPath();
                // A path starting with "/" loses that slash and becomes relative to the working
                // directory; for example, file:/data/x opens data/x.
                File file = path.startsWith("/") ? 
                        new File(path.substring(1)) :
                        new File(uri);
                return new StoredDataProviderUrl(file.toURI().toURL());
        }
        if ("tcp".equals(scheme)) {
            return new StoredDataProviderTCP(service, new InetSocketAddress(uri.getHost(), uri.getPort()));
        }

        return null;
    }
}
