/*
 * Links reference keys to persisted objects and back through Guids rows. Each row pairs a
 * reference key string and its key class name with an entity class name and an entity id.
 * getObject looks up a key and loads its entity, getKey goes from an entity to its recorded key,
 * and relate checks that an existing row for a key names the object's class. getKey matches rows
 * on EntityIdResolver's id as text, and getReferenceKey rebuilds the key object from the stored
 * strings.
 */
package oracle.communications.platform.ies.poms;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;

import oracle.communications.platform.ies.ExternalReferenceKey;
import oracle.communications.platform.ies.ExternalReferenceResolver;
import oracle.communications.platform.ies.TransactionHelper;
import oracle.communications.platform.persistence.Finder;
import oracle.communications.platform.persistence.PersistenceHelper;
import oracle.communications.platform.persistence.PersistenceManager;
import oracle.communications.platform.persistence.entity.Guids;

/**
 * This implementation of ExternalReferenceResolver is very basic, as it allows
 * just one object to be associated with a reference key.
 */
public class POMSExternalReferenceResolver implements ExternalReferenceResolver {

    private static final Logger LOG = Logger.getLogger("oracle.communications.platform.ies");
    private String persistenceUnitName;

    public POMSExternalReferenceResolver(String persistenceUnitName) {
        this.persistenceUnitName = persistenceUnitName;
    }

    @Override
    public Object getObject(ExternalReferenceKey key) throws IOException {
        Guids guids = (Guids) PersistenceHelper.makeEntity(Guids.class);
        /* In POM, the keys won't have a matching entity to get the object from. */
        if ("dummy".equalsIgnoreCase(key.getAsString()))
            return null;

        PersistenceManager imgr = TransactionHelper.makePersistenceManager();
        Finder finder = TransactionHelper.makeFinder();
        /* Find entity in LOCAL_GUIDS with reference key*/
        guids.setReferenceKey(key.getAsString());
        String[] fields = {"referenceKey"};
        // This is a query by example on referenceKey alone, not the key's class name. Two keys of
        // different classes that share one string therefore count as duplicates here.
        Collection<Guids> col = finder.findByEntity(guids, fields);
        if (col == null || col.isEmpty()) {
                /* Not found, so throw exception. */
                throw new IOException(MessageFormat.format("Reference Key: \"{0}\" provided in this cartridge is incorrect, or it is dependent on another cartridge that is not yet imported.", 
                                                           key.getAsString()));
        } else if (col.size() > 1) {
            // With several matches, the error lists their entity ids. For example, eids 7 and 9
            // first build "Entity ID List: 7, 9, ", and the trailing comma and space are then
            // replaced to give "Entity ID List: 7, 9.".
            StringBuilder sb = new StringBuilder("Entity ID List: ");
            
            for (Guids aGuid: col) {
              sb.append(aGuid.getEid());
              sb.append(", ");
            }
            sb.replace(sb.length() - 2, sb.length(), ".");
            throw new IOException(MessageFormat.format("Reference Key: \"{0}\" provided in this cartridge returned more than one entity. {1}", 
                                                       key.getAsString(), sb.toString()));
        }
        
        Iterator<Guids> iter  = col.iterator();
        // Exactly one row remains here, since empty and multiple results have already thrown.
        Guids result = iter.next();
 
        // eid is stored as text and parsed to a long, so a non-numeric eid throws
        // NumberFormatException out of this method.
        long idObj = new Long(result.getEid());

        try {
          // The entity class is loaded by the name stored in the row. A class that cannot be found
          // becomes an IOException with the original as cause.
          return imgr.getObjectById( Class.forName(result.getEClass()), idObj);
        } catch (ClassNotFoundException e) {
          IOException ex = new IOException ();
          ex.initCause(e);
          throw ex;
        }
    }

    /**
     * Finds the reference key recorded for an object by its class name and resolved id. If several
     * rows match, the last one iterated is used. No Guids row, or NoResultException, yields null.
     */
    @Override
    public ExternalReferenceKey getKey(Object object) throws IOException {
        Finder finder = TransactionHelper.makeFinder();
        Guids guids = (Guids) PersistenceHelper.makeEntity(Guids.class);
        guids.setEClass(object.getClass().getName());
        // The id is matched as its toString text. An object whose id cannot be resolved fails with
        // IOException before any query runs.
        guids.setEid(EntityIdResolver.resolveId(object).toString());
        try {
           String[] fields = {"eClass", "eid"};
           Collection col = finder.findByEntity(guids, fields);
           if (col == null || col.isEmpty()) {
             return null;
           }
           Iterator iter = col.iterator();
           
           while(iter.hasNext()) {
             guids = (Guids) iter.next();
           }
      } catch (NoResultException e) {
        /* No guids entry exists for this object */
          return null;
      } catch (NonUniqueResultException e) {
           IOException ex = new IOException();
           ex.initCause(e);
           throw ex;
      }
        
        return getReferenceKey(guids.getReferenceKeyClassName(), guids.getReferenceKey());
    }

    /**
     * Rebuilds a key by reflection. The named class must be an ExternalReferenceKey with a public
     * String constructor, which receives the stored key string. Each reflection failure is wrapped
     * as an IOException with its cause.
     */
    private ExternalReferenceKey getReferenceKey(String referenceKeyClassName, String referenceKeyString) throws IOException {
      Class clazz;
      
        try {
            clazz = Class.forName(referenceKeyClassName);
        } catch (ClassNotFoundException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
        Constructor cons;
        try {
            cons = clazz.getConstructor(new Class[] {String.class});
        } catch (NoSuchMethodException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }

        try {
            return (ExternalReferenceKey) cons.newInstance(new Object[] {referenceKeyString});
        } catch (IllegalAccessException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (InstantiationException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        } catch (InvocationTargetException e) {
            IOException ex = new IOException();
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public void relate(ExternalReferenceKey referenceKey, Object object) throws IOException {
      /* Find guids entry for reference key in DB */
      Finder finder = null;
      Guids guids = (Guids) PersistenceHelper.makeEntity(Guids.class);
      guids.setReferenceKey(referenceKey.getAsString());
      guids.setReferenceKeyClassName(referenceKey.getClass().getName());
      // Rows are matched on both the key string and the key's runtime class name, unlike
      // getObject, which matches the string alone.
      String[] fields = {"referenceKeyClassName", "referenceKey"};
      
      try {
          finder = TransactionHelper.makeFinder();
          Collection<Guids> col = finder.findByEntity(guids, fields);
          if (col.size() > 1) {
              throw new IOException(MessageFormat.format("Reference Key: \"{0}\" for class: {1} in the database has more than one Entity associated with it. ", referenceKey.getAsString(), referenceKey.getClass().getName()));
          } else {
              // guids is cleared so that it becomes non-null only if the loop below finds a row.
              guids = null;
          }

          Iterator<Guids> iter = col.iterator();
          while (iter.hasNext()) {
            guids = iter.next();
          }
          // With no stored row there is nothing to check, and the method returns without error.
          if (guids == null) {             
             return;
          }
      } catch (Exception e) {
         // Every failure, including the duplicate-row IOException thrown above, is logged at
         // SEVERE before it leaves the method. Non-IO exceptions are wrapped with the original as
         // cause.
         LOG.log(Level.SEVERE, "Error relating reference.", e);
         if (e instanceof IOException) {
           throw (IOException) e;
         }
         IOException ex = new IOException();
         ex.initCause(e);
         throw ex;
      }
    
      // The object's runtime class name must equal the stored entity class name exactly, so an
      // instance of a subclass fails this check.
      if (!object.getClass().getName().equals(guids.getEClass())) {
            /* The object's class does not match the class stored for this reference key */
            throw new IOException(); 
      }
    }
}
