/*
 * Picks a live data provider by URI scheme: "tcp" connects to the URI's host and port, and "file"
 * replays the named dump file. A null URI or any other scheme yields null.
 */
package com.cydanex.dataflow.livedata.provider;

import com.cydanex.asio.IOService;
import com.cydanex.dataflow.livedata.ascii.LiveDataProviderAscii;
import com.cydanex.dataflow.livedata.tcp.provider.LiveDataProviderTCP;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.URI;

public class LiveDataProviderFactory {

    public static ILiveDataProvider createFromUri(URI liveUri, IOService service, String group, String id) throws FileNotFoundException {
        if (liveUri != null) {
            if ("tcp".equals(liveUri.getScheme())) {
                return new LiveDataProviderTCP(service, new InetSocketAddress(liveUri.getHost(), liveUri.getPort()), true, group, id);
            } else if ("file".equals(liveUri.getScheme())) {
                // File(URI) needs an absolute, hierarchical file URI and throws
                // IllegalArgumentException otherwise; a missing file raises FileNotFoundException
                // from the provider.
                return new LiveDataProviderAscii(service, new File(liveUri));
            }
        }
        return null;
    }
}
