package com.cydanex.utils.programparameters;

import com.cydanex.autolog.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Parameters read from the document at a URL, one "Key = Value" a line. Spaces around the key and
 * the value are dropped, as are double quotes around the value; lines without '=' and empty values
 * are left out.
 */
public class ClientParameters {

    private static final Logger logger = Logger.getLogger(ClientParameters.class);

    private final Map<String, String> parameters = new HashMap<String, String>();
    private URL parametersURL = null;

    /**
     * A document that cannot be read gives no parameters; the error is logged.
     */
    public ClientParameters(URL url) {
        try {
            // Read as UTF-8 whatever the platform charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null;) {
                    // Split at the first '=', so a value may itself hold '='.
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String value = line.substring(eq + 1).trim();
                    // Only one pair of surrounding quotes is taken off; a lone quote stays.
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    // An empty value leaves the key absent; a later line with the same key
                    // replaces an earlier one.
                    if (!value.isEmpty())
                        parameters.put(line.substring(0, eq).trim(), value);
                }
            } finally {
                // Closed even when a read fails.
                reader.close();
            }
        } catch (IOException ex) {
            // Parameters read before the failure are kept.
            logger.error("Reading parameters from " + url, ex);
        }
    }

    /**
     * Sets what the document does not hold: the URL the parameters came from.
     */
    public void SetupDefaultParameters(URL url) {
        parametersURL = url;
    }

    public URL getParametersURL() {
        return parametersURL;
    }

    public boolean isParameter(String key) {
        return parameters.containsKey(key);
    }

    /**
     * @return the value, or null when absent
     */
    public String getParameter(String key) {
        return parameters.get(key);
    }

    public boolean getParameterBoolean(String key) {
        // Absent, or anything but true ignoring case, gives false.
        return Boolean.parseBoolean(parameters.get(key));
    }

    /**
     * @return the UUID, or null when absent
     */
    public UUID getParameterUUID(String key) {
        String value = parameters.get(key);
        // A malformed value throws IllegalArgumentException.
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * @return the number, or NaN when absent
     */
    public double getParameterDouble(String key) {
        String value = parameters.get(key);
        // A value that is not a number throws NumberFormatException.
        return value == null ? Double.NaN : Double.parseDouble(value);
    }
}
