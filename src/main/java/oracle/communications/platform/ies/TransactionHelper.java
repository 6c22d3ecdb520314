package oracle.communications.platform.ies;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.persistence.EntityTransaction;
import javax.transaction.UserTransaction;

import oracle.communications.platform.persistence.Finder;
import oracle.communications.platform.persistence.PersistenceHelper;
import oracle.communications.platform.persistence.PersistenceManager;
import oracle.communications.platform.persistence.impl.PersistentBaseImpl;

/**
 * Replacement for JTA transaction management in J2SE environment with EntityManager
 * Application should only use methods in this class when working with transactions.
 */
public class TransactionHelper
{
    private static final Logger LOG = Logger.getLogger("oracle.communications.platform.ies");
    
    private static boolean isJTAManaged;
    private static PersistenceManager pm;
    
    /**
     * Runs once at class load. The mode is fixed from one temporary persistence manager, which is
     * kept as the shared instance in J2SE and closed under JTA. An exception thrown here makes the
     * class unusable.
     */
    static
    {
        // Create a temporary persistence manager to find out what kind of
        // persistence manager we are expecting
        PersistenceManager tempPm = PersistenceHelper.makePersistenceManager();
        isJTAManaged = tempPm.isJTAManaged();
        
        if (!isJTAManaged)
        {
            // Keep it for reuse in J2SE.
            pm = tempPm;
        }
        else
        {
            tempPm.close();
        }
    }
    
    /**
     * Get the transaction to use in import process
     * 
     * @return On J2EE (JTA): UserTransaction; On J2SE: EntityTransaction
     * @throws IllegalStateException
     */
    public static Object getTransaction()
    {
        // Typed Object so one call works in both modes; pass the result back to begin, commit or
        // rollback.
        if (isJTAManaged)
        {
            return getUserTransaction();
        }
        
        return getEntityTransaction();
    }
    
    /**
     * Get the UserTransaction for J2EE
     * 
     * @return UserTransaction
     * @throws IllegalStateException
     */
    private static UserTransaction getUserTransaction()
        throws IllegalStateException
    {
        if (!isJTAManaged)
        {
            String errMsg = "Can't get UserTransaction in J2SE environment";
            LOG.log(Level.SEVERE, errMsg);
            throw new IllegalStateException(errMsg);
        }

        try
        {
            InitialContext ic = new InitialContext();
            // Standard JNDI name for the container-provided UserTransaction.
            UserTransaction ut = (UserTransaction) ic.lookup("java:comp/UserTransaction");
            return ut;
        }
        catch (Exception e)
        {
            String errMsg = "Failed getting UserTransaction";
            LOG.log(Level.SEVERE, errMsg, e);
            // The cause is logged but only its text goes into the thrown exception; it is not
            // chained.
            throw new IllegalStateException(errMsg + ": " + e);
        }
    }
    
    /**
     * Get the EntityTransaction for J2SE
     * 
     * @return EntityTransaction
     * @throws IllegalStateException
     */
    private static EntityTransaction getEntityTransaction()
        throws IllegalStateException
    {
        if (isJTAManaged)
        {
            String errMsg = "Can't get EntityTransaction in J2EE environment";
            LOG.log(Level.SEVERE, errMsg);
            throw new IllegalStateException(errMsg);
        }
        
        if (pm == null)
        {
            return null;
        }

        // In J2SE every caller gets the transaction of the one shared persistence manager.
        return pm.getPersistenceManager().getTransaction();
    }
    
    /**
     * Begin a transaction
     * 
     * @param transaction UserTransaction or EntityTransaction object depending on the environment
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    public static void beginTransaction(Object transaction)
        throws IllegalStateException, IllegalArgumentException
    {
        if (transaction == null)
        {
            String errMsg = "Missing transaction argument";
            LOG.log(Level.SEVERE, errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        UserTransaction ut = null;
        EntityTransaction et = null;

        // The operation below is picked by the mode, not by this type check. An object that does
        // not match the mode ends in the catch and becomes an IllegalStateException.
        if (transaction instanceof UserTransaction)
        {
            ut = (UserTransaction) transaction;
        }
        else if (transaction instanceof EntityTransaction)
        {
            et = (EntityTransaction) transaction;
        }
        else
        {
            String errMsg = "The argument transaction is not a valid transaction object";
            LOG.log(Level.SEVERE, errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        try
        {
            if (isJTAManaged) ut.begin();
            else et.begin();
        }
        catch (Exception e)
        {
            String errMsg = "Failed to begin the transaction";
            LOG.log(Level.SEVERE, errMsg, e);
            throw new IllegalStateException(errMsg + ": " + e);
        }
    }
    
    /**
     * Commit a transaction
     * 
     * @param transaction UserTransaction or EntityTransaction object depending on the environment
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    public static void commitTransaction(Object transaction)
        throws IllegalStateException, IllegalArgumentException
    {
        if (transaction == null)
        {
            String errMsg = "Missing transaction argument";
            LOG.log(Level.SEVERE, errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        UserTransaction ut = null;
        EntityTransaction et = null;

        if (transaction instanceof UserTransaction)
        {
            ut = (UserTransaction) transaction;
        }
        else if (transaction instanceof EntityTransaction)
        {
            et = (EntityTransaction) transaction;
        }
        else
        {
            String errMsg = "The argument transaction is not a valid transaction object";
            LOG.log(Level.SEVERE, errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        try
        {
            if (isJTAManaged) ut.commit();
            else et.commit();
        }
        catch (Exception e)
        {
            String errMsg = "Failed to commit the transaction";
            LOG.log(Level.SEVERE, errMsg, e);
            throw new IllegalStateException(errMsg + ": " + e);
        }
    }
    
    /**
     * Rollback a transaction
     * 
     * @param transaction UserTransaction or EntityTransaction object depending on the environment
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    public static void rollbackTransaction(Object transaction)
        throws IllegalStateException, IllegalArgumentException
    {
        if (transaction == null)
        {
            String errMsg = "Missing transaction argument";
            LOG.log(Level.SEVERE, errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        UserTransaction ut = null;
        EntityTransaction et = null;

        if (transaction instanceof UserTransaction)
        {
            ut = (UserTransaction) transaction;
        }
        else if (transaction instanceof EntityTransaction)
        {
            et = (EntityTransaction) transaction;
        }
        else
        {
            String errMsg = "The argument transaction is not a valid transaction object";
            LOG.log(Level.SEVERE, errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        try
        {
            if (isJTAManaged) ut.rollback();
            else et.rollback();
        }
        catch (Exception e)
        {
            String errMsg = "Failed to rollback the transaction";
            LOG.log(Level.SEVERE, errMsg, e);
            throw new IllegalStateException(errMsg + ": " + e);
        }
    }
    
    /**
     * Get a PersistenceManager to be used by the user to create a EntityManager to be used in
     * import operations.
     * 
     * @return PersistenceManager
     */
    public static PersistenceManager makePersistenceManager()
    {
        // Under JTA each call returns a new persistence manager; in J2SE every caller gets the
        // same shared instance.
        if (isJTAManaged)
            return PersistenceHelper.makePersistenceManager();
        
        return pm;
    }
    
    /**
     * Get a Finder to be used in import operations.
     * 
     * @return Finder
     */
    public static Finder makeFinder()
    {
        Finder finder = PersistenceHelper.makeFinder();
        
        // In J2SE the finder is bound to the shared manager, so it works inside the same
        // transaction getEntityTransaction returns. The finder must be a PersistentBaseImpl.
        if (!isJTAManaged)
            ((PersistentBaseImpl) finder).setPersistenceManager(pm.getPersistenceManager());
        
        return finder;
    }
}
