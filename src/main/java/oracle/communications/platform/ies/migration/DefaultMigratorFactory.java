/*
 * Builds a lookup from class name, source version and destination version to a Migrator class name
 * by reading every copy of a fixed resource path visible to this class's loader, once, in the
 * constructor. getMigrator looks up the stage object's class name with the two versions and
 * creates the named class reflectively through its no-argument constructor, giving a new instance
 * per call. A missing mapping gives null, while a class that cannot be found or instantiated
 * surfaces as an IOException whose cause is the reflective error. Resources that cannot be opened
 * or read are skipped without notice.
 */
package oracle.communications.platform.ies.migration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;

/**
 * A default MigratorFactory that loads implementations from a <code>migrator.txt</code>
 * from the classpath.
 */
public class DefaultMigratorFactory
        implements MigratorFactory {
    
    /**
     * Filled only by load during construction; a repeated key overwrites the earlier entry, so the
     * last line read wins.
     */
    private Map<MigratorKey, String> migratorClassNameXMigratorKey;

    /**
     * Creates a new DefaultMigratorFactory.
     */
    public DefaultMigratorFactory() {
        migratorClassNameXMigratorKey = new HashMap();
        load(migratorClassNameXMigratorKey);
    }
    
    /**
     * Loads Key <-> Migrators and places them into the given Map.
     */
    private void load(Map<MigratorKey, String> migratorClassNameXMigratorKey) {
        // for each migrator.txt from all the jar files
        Enumeration<URL> urls;
        try {
            // getResources yields one URL per matching classpath entry, so each jar can contribute
            // its own mappings; if the lookup itself fails the map stays empty.
            urls = getClass().getClassLoader().getResources(
                    "META-INF/oracle/communications/ies/migration/migrator.txt");
        } catch (IOException e) {
            return;
        }

        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            
            // open resource stream
            InputStream in;
            try {
                in = url.openStream();
                } catch (IOException e) {
                // An unreadable resource is skipped and the remaining ones are still read.
                continue;
            }

            BufferedReader bin;
            try {
                bin = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                continue;
            }
            try {
                String line;
                while ((line = bin.readLine()) != null) {
                    line = line.trim();
                    // The line is already trimmed, so indented comment lines are skipped too.
                    if (line.startsWith("#")) {
                        continue;
                    }
                    // Expects className|sourceVersion|destinationVersion|migratorClassName; for
                    // example "a.B|1|2|a.M" maps key (a.B, 1, 2) to a.M, while a blank line gives
                    // one token and "a.B|1|2|" gives three because split drops trailing empties,
                    // so both are dropped.
                    String[] tokens = line.split("\\|");
                    // skip malformed lines
                    if (tokens.length != 4) {
                        continue;
                    }
                    MigratorKey key = new MigratorKey(tokens[0].trim(),
                        tokens[1].trim(), tokens[2].trim());
                    migratorClassNameXMigratorKey.put(key, tokens[3].trim());
                } // while
            } catch (IOException e) { // continue loop
            } finally {
                try {
                    // Closing the reader also closes the underlying resource stream.
                    bin.close();
                } catch (IOException e) {
                    continue;
                }
            }
        } // while
    }
    
    /**
     * Returns a Migrator for the given parameters.
     * @param stage the stage
     * @param stageObject the stage object
     * @param sourceVersion the source version
     * @param destinationVersion the destination version
     * @return a Migrator
     * @throws IOException if there is an IO exception
     */
    public Migrator getMigrator(Stage stage, StageObject stageObject,
            String sourceVersion, String destinationVersion)
            throws IOException {
        MigratorKey key = new MigratorKey(stageObject.getClassName(),
            sourceVersion, destinationVersion);
        
        String migratorClass = migratorClassNameXMigratorKey.get(key);
        if (migratorClass == null) {
            return null;
        }
        
        Class clazz;
        try {
            clazz = Class.forName(migratorClass);
        } catch (ClassNotFoundException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
        
        try {
            // Needs an accessible no-argument constructor; a class that does not implement
            // Migrator fails with ClassCastException rather than IOException.
            return (Migrator) clazz.newInstance();
        } catch (InstantiationException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (IllegalAccessException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }
    
    // MigratorKey contains a class name, source version,
    // and destination version
    private static class MigratorKey {
        
        /**
         * All three must be non-null, since equals and hashCode dereference each of them.
         */
        public String className;
        public String sourceVersion;
        public String destinationVersion;
        
        public MigratorKey(String className, String sourceVersion,
                String destinationVersion) {
            this.className = className;
            this.sourceVersion = sourceVersion;
            this.destinationVersion = destinationVersion;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MigratorKey)) {
                return false;
            }
            MigratorKey that = (MigratorKey) o;
            // className
            if (!className.equals(that.className)) {
                return false;
            }
            // sourceVersion
            if (!sourceVersion.equals(that.sourceVersion)) {
                return false;
            }
            // destinationVersion
            if (!destinationVersion.equals(that.destinationVersion)) {
                return false;
            }
            return true;
        }
        
        @Override
        public int hashCode() {
            // XOR of the three hashes, so swapping the source and destination versions gives the
            // same hash, but equals still tells the two keys apart.
            return className.hashCode()
                ^ sourceVersion.hashCode()
                ^ destinationVersion.hashCode();
        }
    }
}
