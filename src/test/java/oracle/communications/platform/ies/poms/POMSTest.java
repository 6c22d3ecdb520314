/*
 * Tests the POMS export and import handlers against the poms unit through TransactionHelper's
 * persistence manager. Before each test, fill restores order A with two lines and a Guids row.
 * Each test exports order A to a stage with the QUERY and code A. It may change or clear the
 * store, then imports with importStage and checks the database. The tests cover include and
 * exclude lists, duplicate actions, validators, dropped lines and the Guids-based reference
 * resolver.
 */
package oracle.communications.platform.ies.poms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import oracle.communications.platform.ies.CollectionFieldValue;
import oracle.communications.platform.ies.FieldValue;
import oracle.communications.platform.ies.FundamentalFieldValue;
import oracle.communications.platform.ies.ImportValidator;
import oracle.communications.platform.ies.Recorder;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageReferenceFieldValue;
import oracle.communications.platform.ies.TransactionHelper;
import oracle.communications.platform.ies.exceptions.IESException;
import oracle.communications.platform.ies.exceptions.IesPersistenceException;
import oracle.communications.platform.ies.jpa.EntityKey;
import oracle.communications.platform.ies.xfile.GUID;
import oracle.communications.platform.ies.xfile.MetadataKeys;
import oracle.communications.platform.persistence.Persistent;
import oracle.communications.platform.persistence.entity.Guids;

import org.junit.Before;
import org.junit.Test;

public class POMSTest {

    public static final String UNIT = "poms";
    /**
     * The named parameter code is filled from the map that export and the tests pass along with
     * the query.
     */
    public static final String QUERY = "SELECT o FROM PomsOrder o WHERE o.code = :code";

    public static EntityManager em() {
        // Every helper takes its manager from TransactionHelper. clear's comment calls it the
        // shared persistence context.
        return TransactionHelper.makePersistenceManager().getPersistenceManager();
    }

    /** Empties the tables and the shared persistence context. */
    public static void clear() {
        EntityManager em = em();
        em.getTransaction().begin();
        // The order points at a line and each line points at its order. primaryLine is nulled
        // first so the lines can be deleted.
        em.createQuery("UPDATE PomsOrder o SET o.primaryLine = NULL").executeUpdate();
        em.createQuery("DELETE FROM OrderLine l").executeUpdate();
        em.createQuery("DELETE FROM PomsOrder o").executeUpdate();
        // Guids rows are deleted too, so no mapping outlives its order.
        em.createQuery("DELETE FROM Guids g").executeUpdate();
        em.getTransaction().commit();
        // Clearing and evicting drop cached entities, so later reads see the emptied tables.
        em.clear();
        em.getEntityManagerFactory().getCache().evictAll();
    }

    /** Order A with lines 1 and 2, line 2 its primary line, and a Guids row relating g-A to it. */
    public static void fill() {
        clear();
        EntityManager em = em();
        em.getTransaction().begin();
        PomsOrder order = new PomsOrder();
        order.setCode("A");
        order.setQuantity(2);
        order.setCreated(new Date(1000000L));
        order.setStatus(PomsOrder.Status.OPEN);
        order.setLocale(Locale.US);
        order.setData(new byte[] {1, 2, 3});
        order.setWeight(42L);
        order.setUrgent(true);
        order.setGrade('7');
        order.getTags().addAll(Arrays.asList("vip", "eu"));
        em.persist(order);
        for (int no = 1; no <= 2; no++) {
            OrderLine line = new OrderLine();
            line.setLineNo(no);
            line.setProduct("p" + no);
            line.setPrice(no + 0.5);
            line.setOrder(order);
            order.getLines().add(line);
            order.setPrimaryLine(line);
            em.persist(line);
        }
        Guids guids = new Guids();
        // The Guids row ties the order's class name and its id as a string to reference key g-A,
        // with GUID as the key class.
        guids.setEClass(PomsOrder.class.getName());
        guids.setEid(String.valueOf(order.getEntityId()));
        guids.setReferenceKey("g-A");
        guids.setReferenceKeyClassName(GUID.class.getName());
        em.persist(guids);
        em.getTransaction().commit();
        em.clear();
        em.getEntityManagerFactory().getCache().evictAll();
    }

    public static PomsOrder order(String code) {
        EntityManager em = em();
        // The context and cache are cleared before querying, so the order comes fresh from the
        // database. An unknown code gives null.
        em.clear();
        em.getEntityManagerFactory().getCache().evictAll();
        List<?> found = em.createQuery("SELECT o FROM PomsOrder o WHERE o.code = :code").setParameter("code", code)
            .getResultList();
        return found.isEmpty() ? null : (PomsOrder) found.get(0);
    }

    /** Asserts that order A, its lines and its Guids row are in the database as fill made them. */
    public static PomsOrder assertOrderBack() {
        PomsOrder order = order("A");
        assertEquals(2, order.getQuantity());
        assertEquals(1000000L, order.getCreated().getTime());
        assertEquals(PomsOrder.Status.OPEN, order.getStatus());
        assertEquals(Locale.US, order.getLocale());
        assertArrayEquals(new byte[] {1, 2, 3}, order.getData());
        assertEquals(Long.valueOf(42), order.getWeight());
        assertEquals(Boolean.TRUE, order.getUrgent());
        assertEquals('7', order.getGrade());
        assertEquals(new HashSet<String>(Arrays.asList("vip", "eu")), order.getTags());
        assertEquals(2, order.getPrimaryLine().getLineNo());
        assertEquals(2, order.getLines().size());
        for (OrderLine line : order.getLines()) {
            assertSame(order, line.getOrder());
            assertEquals("p" + line.getLineNo(), line.getProduct());
            // Prices are compared with a delta of 0, so they must match exactly.
            assertEquals(line.getLineNo() + 0.5, line.getPrice(), 0);
        }
        // The Guids row is looked up by the order's id as a string, the form fill stored, and
        // exactly one row may exist.
        List<?> guids = em().createQuery("SELECT g FROM Guids g WHERE g.eid = :eid")
            .setParameter("eid", String.valueOf(order.getEntityId())).getResultList();
        assertEquals(1, guids.size());
        assertEquals("g-A", ((Guids) guids.get(0)).getReferenceKey());
        return order;
    }

    public static Stage export(String mode, List<String> entityList, Recorder listener) throws IesPersistenceException {
        // Each query is mapped to its parameter values. Here order A is the only root of the
        // export.
        Map<String, Map<String, String>> queries = new HashMap<String, Map<String, String>>();
        queries.put(QUERY, Collections.singletonMap("code", "A"));
        Stage stage = new Stage();
        // This overload takes the queries again, with the entity list and the mode that choose
        // which classes are staged.
        new POMSStoreToStageSH(UNIT, queries).processStage(stage, listener, queries, entityList, mode);
        return stage;
    }

    /** Runs the import in a transaction, rolled back when it fails. */
    public static void importStage(POMSStoreFromStageSH handler, Stage stage, Recorder listener)
        throws IesPersistenceException {
        Object transaction = TransactionHelper.getTransaction();
        // Only an IesPersistenceException rolls the transaction back, and it is rethrown so tests
        // can expect it. The commit runs only after processStage returns.
        TransactionHelper.beginTransaction(transaction);
        try {
            handler.processStage(stage, listener);
        } catch (IesPersistenceException e) {
            TransactionHelper.rollbackTransaction(transaction);
            throw e;
        }
        TransactionHelper.commitTransaction(transaction);
    }

    @Before
    public void setUp() {
        fill();
    }

    @Test
    public void exportedEntitiesAreImportedIntoAnEmptyStore() throws Exception {
        Recorder listener = new Recorder();
        Stage stage = export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, listener);
        // Objects exported with a GUID are also indexed by it in the stage before the store is
        // emptied.
        for (StageObject stageObject : stage.getStageObjects()) {
            if (stageObject.getMetadata(MetadataKeys.GUID_KEY) != null) {
                stage.addIndex(stageObject.getMetadata(MetadataKeys.GUID_KEY), stageObject);
            }
        }
        clear();

        importStage(new POMSStoreFromStageSH(UNIT), stage, listener);

        // Both lists must be empty: importing into an empty store raises no warnings.
        assertTrue(listener.errors.isEmpty() && listener.warnings.isEmpty());
        assertOrderBack();
    }

    @Test
    public void exportFollowsTheIncludeAndExcludeLists() throws Exception {
        String lineClass = OrderLine.class.getName();
        // Including OrderLine still yields three objects, the order and its two lines. Including
        // only PomsOrder yields one.
        assertEquals(3, export(POMSStoreToStageSH.EXPORT_INCLUDE, Arrays.asList(lineClass), new Recorder())
            .getStageObjects().size());
        assertEquals(1, export(POMSStoreToStageSH.EXPORT_INCLUDE, new ArrayList<String>(Arrays.asList(
            PomsOrder.class.getName())), new Recorder()).getStageObjects().size());
        assertEquals(1, export(POMSStoreToStageSH.EXPORT_EXCLUDE, new ArrayList<String>(Arrays.asList(lineClass)),
            new Recorder()).getStageObjects().size());
        // The literal mode "EXCLUDE" gives the same single order as EXPORT_EXCLUDE with the lines
        // excluded.
        assertEquals(1, export("EXCLUDE", new ArrayList<String>(Arrays.asList(lineClass)), new Recorder())
            .getStageObjects().size());
        Stage stage = export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder());
        assertEquals(3, stage.getStageObjects().size());
        // A handler run again starts from the new settings, with none of the last run's entities.
        Map<String, Map<String, String>> queries = Collections.singletonMap(QUERY, Collections.singletonMap("code", "A"));
        POMSStoreToStageSH handler = new POMSStoreToStageSH(UNIT, queries);
        handler.processStage(new Stage(), new Recorder(), queries, null, POMSStoreToStageSH.EXPORT_EXCLUDE);
        Stage again = new Stage();
        handler.processStage(again, new Recorder(), queries, new ArrayList<String>(Arrays.asList(
            PomsOrder.class.getName())), POMSStoreToStageSH.EXPORT_INCLUDE);
        assertEquals(1, again.getStageObjects().size());

        PomsOrder order = order("A");
        // An exported entity is keyed by its class name and entity id.
        StageObject staged = stage.getObject(new EntityKey(PomsOrder.class.getName(), order.getEntityId()));
        // The GUID metadata comes from the Guids row that fill wrote.
        assertEquals(new GUID("g-A"), staged.getMetadata(MetadataKeys.GUID_KEY));
        assertEquals("A", ((FundamentalFieldValue) staged.getFieldValue("code")).getValue());
        assertEquals(new EntityKey(OrderLine.class.getName(), order.getPrimaryLine().getEntityId()),
            ((StageReferenceFieldValue) staged.getFieldValue("primaryLine")).getIndex());
    }

    @Test
    public void queriesWithoutResultsWarnAndUnknownParametersFail() throws Exception {
        Recorder listener = new Recorder();
        Map<String, Map<String, String>> queries = new HashMap<String, Map<String, String>>();
        queries.put(QUERY, Collections.singletonMap("code", "none"));
        Stage stage = new Stage();
        // A query with no result gives one warning that names the query, and nothing is staged.
        new POMSStoreToStageSH(UNIT, queries).processStage(stage, listener);
        assertEquals(1, listener.warnings.size());
        assertTrue(listener.warnings.get(0).getMessage().contains(QUERY));
        assertTrue(stage.getStageObjects().isEmpty());

        // A parameter the query does not declare makes processStage throw instead of reporting to
        // the listener.
        queries.put(QUERY, Collections.singletonMap("other", "A"));
        try {
            new POMSStoreToStageSH(UNIT, queries).processStage(stage, listener);
            fail();
        } catch (IesPersistenceException expected) {
        }
    }

    @Test
    public void duplicatesAreUpdatedRefusedOrIgnored() throws Exception {
        Stage stage = export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder());
        PomsOrder order = order("A");
        // The staged order's quantity becomes 7, while the database still holds 2, so importing
        // meets an existing order.
        stage.getObject(new EntityKey(PomsOrder.class.getName(), order.getEntityId()))
            .setFieldValue("quantity", new FundamentalFieldValue(7));

        POMSStoreFromStageSH handler = new POMSStoreFromStageSH(UNIT);
        // With duplicate action Error the import throws and is rolled back, so the quantity stays
        // 2.
        handler.getContext().getImportInstructions().setDuplicateAction("Error");
        try {
            importStage(handler, stage, new Recorder());
            fail();
        } catch (IesPersistenceException expected) {
        }
        assertEquals(2, order("A").getQuantity());

        handler = new POMSStoreFromStageSH(UNIT);
        // With Ignore the existing order keeps quantity 2. Every event is cast to
        // DuplicateEntityEvent, and the one for the order carries GUID g-A.
        handler.getContext().getImportInstructions().setDuplicateAction("Ignore");
        Recorder listener = new Recorder();
        importStage(handler, stage, listener);
        assertEquals(2, order("A").getQuantity());
        String guid = null;
        for (EventObject event : listener.events) {
            if (((DuplicateEntityEvent) event).getEntity() instanceof PomsOrder) {
                guid = ((DuplicateEntityEvent) event).getGuid();
            }
        }
        assertEquals("g-A", guid);

        // With no duplicate action set, the existing order is updated to 7 and its two lines stay
        // two, not doubled.
        importStage(new POMSStoreFromStageSH(UNIT), stage, new Recorder());
        assertEquals(7, order("A").getQuantity());
        assertEquals(2, order("A").getLines().size());
    }

    @Test
    public void failedValidationRollsTheImportBack() throws Exception {
        Stage stage = export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder());
        clear();

        POMSStoreFromStageSH handler = new POMSStoreFromStageSH(UNIT);
        handler.getContext().getImportValidators().add(new ImportValidator() {
            public boolean validate(Set<Persistent> persistentObjects) {
                // The validator refuses exactly when three persistent objects are imported, which
                // here are the order and both lines.
                return persistentObjects.size() != 3;
            }
        });
        try {
            importStage(handler, stage, new Recorder());
            fail();
        } catch (IesPersistenceException expected) {
        }
        assertNull(order("A"));

        handler = new POMSStoreFromStageSH(UNIT);
        // The handler's pre-update check returns a result holding an IESException. The test
        // expects import to throw with that exception's message, halt, and to leave no order
        // behind.
        handler.setPomsHandler(new POMSExportImportDefaultHandler() {
            @Override
            public POMSValidationResult entitiesPreUpdateExtendedValidations(Persistent persistent) {
                return new POMSValidationResult(true, new IESException("halt"), true, false, false);
            }
        });
        try {
            importStage(handler, stage, new Recorder());
            fail();
        } catch (IesPersistenceException expected) {
            assertEquals("halt", expected.getMessage());
        }
        assertNull(order("A"));
    }

    @Test
    public void droppedLinesAreCleanedUpByTheRules() throws Exception {
        // Line 1 is dropped while the primary line 2 is kept, then line 2 is dropped too.
        for (int no = 1; no <= 2; no++) {
            Stage stage = export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder());
            PomsOrder order = order("A");
            StageObject staged = stage.getObject(new EntityKey(PomsOrder.class.getName(), order.getEntityId()));
            EntityKey dropped = null;
            for (OrderLine line : order.getLines()) {
                if (line.getLineNo() == no) {
                    dropped = new EntityKey(OrderLine.class.getName(), line.getEntityId());
                }
            }
            // The dropped line's reference is removed from the staged lines collection by matching
            // its EntityKey.
            Iterator<FieldValue> lines = ((CollectionFieldValue) staged.getFieldValue("lines")).getValues().iterator();
            while (lines.hasNext()) {
                if (dropped.equals(((StageReferenceFieldValue) lines.next()).getIndex())) {
                    lines.remove();
                }
            }
            if (no == 2) {
                // On pass 2 the primary line is dropped as well, so the order keeps no reference
                // to it.
                staged.getFieldValues().remove("primaryLine");
            }
            Recorder listener = new Recorder();

            importStage(new POMSStoreFromStageSH(UNIT), stage, listener);

            assertTrue(listener.warnings.isEmpty());
            order = order("A");
            assertEquals(2 - no, order.getLines().size());
            // The table count shows that a dropped line is deleted, not just unlinked: one row
            // after pass 1, none after pass 2.
            assertEquals(2 - no, em().createQuery("SELECT l FROM OrderLine l").getResultList().size());
            assertEquals(no == 1 ? order.getLines().iterator().next() : null, order.getPrimaryLine());
        }
    }

    @Test
    public void aRefusedImportLeavesNothingForTheNextToCleanUp() throws Exception {
        Stage stage = export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder());
        // All lines are cleared from the staged order, so this import would drop both of them if
        // it were accepted.
        StageObject staged = stage.getObject(new EntityKey(PomsOrder.class.getName(), order("A").getEntityId()));
        ((CollectionFieldValue) staged.getFieldValue("lines")).getValues().clear();
        POMSStoreFromStageSH handler = new POMSStoreFromStageSH(UNIT);
        // A one-element array lets the anonymous validator see the flag change after it is
        // created.
        final boolean[] refuse = {true};
        handler.getContext().getImportValidators().add(new ImportValidator() {
            public boolean validate(Set<Persistent> persistentObjects) {
                return !refuse[0];
            }
        });
        try {
            importStage(handler, stage, new Recorder());
            fail();
        } catch (IesPersistenceException expected) {
        }
        refuse[0] = false;
        Recorder listener = new Recorder();

        // The same handler imports a fresh export with both lines. No warnings and two lines mean
        // the refused run left nothing behind that this run had to undo.
        importStage(handler, export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder()), listener);

        assertTrue(listener.warnings.isEmpty());
        assertEquals(2, order("A").getLines().size());
    }

    @Test
    public void externalReferencesResolveThroughGuids() throws Exception {
        POMSExternalReferenceResolver resolver = new POMSExternalReferenceResolver(UNIT);
        PomsOrder order = order("A");

        // g-A resolves through fill's Guids row to order A. The unknown key dummy gives null.
        assertEquals("A", ((PomsOrder) resolver.getObject(new GUID("g-A"))).getCode());
        assertNull(resolver.getObject(new GUID("dummy")));
        assertEquals(new GUID("g-A"), resolver.getKey(order));
        // The primary line has no Guids row, so it has no key.
        assertNull(resolver.getKey(order.getPrimaryLine()));
        // Relating g-A to the order it already maps to is accepted.
        resolver.relate(new GUID("g-A"), order);
        try {
            // Unlike dummy, g-none makes getObject throw an IOException whose message names the
            // key.
            resolver.getObject(new GUID("g-none"));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("g-none"));
        }
        try {
            // Relating g-A to another entity must throw IOException.
            resolver.relate(new GUID("g-A"), order.getPrimaryLine());
            fail();
        } catch (IOException expected) {
        }
    }
}
