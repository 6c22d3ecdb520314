/*
 * Tests the JPA handlers against the jpa persistence unit with the Parent and Child entities.
 * Before each test, fill resets the tables to two parents and two children of parent 1. The tests
 * stage entities through queries and write stages back to create, update or delete rows. They also
 * check that a failed write is rolled back, and that the external reference resolver stores and
 * reads its mappings.
 */
package oracle.communications.platform.ies.jpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import oracle.communications.platform.ies.CollectionFieldValue;
import oracle.communications.platform.ies.FieldValue;
import oracle.communications.platform.ies.FundamentalFieldValue;
import oracle.communications.platform.ies.Recorder;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageObjectOperation;
import oracle.communications.platform.ies.StageReferenceFieldValue;
import oracle.communications.platform.ies.xfile.GUID;

import org.junit.Before;
import org.junit.Test;

public class JPATest {

    public static final String UNIT = "jpa";
    /**
     * One factory is built when the class loads and is shared by all tests, including find and the
     * handlers' unit name.
     */
    static EntityManagerFactory emf = Persistence.createEntityManagerFactory(UNIT);

    @Before
    public void fill() {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        // Mappings go first, then children before parents, because each child row refers to its
        // parent. This also means every test starts with no external reference mappings.
        em.createQuery("DELETE FROM ExternalReferenceMapping m").executeUpdate();
        em.createQuery("DELETE FROM Child c").executeUpdate();
        em.createQuery("DELETE FROM Parent p").executeUpdate();
        Parent parent = new Parent();
        parent.id = 1;
        parent.name = "p1";
        parent.count = 3;
        parent.created = new Date(1000000L);
        em.persist(parent);
        Parent other = new Parent();
        other.id = 2;
        other.name = "p2";
        em.persist(other);
        // Children 10 and 11 both belong to parent 1. Parent 2 has no children.
        for (long id = 10; id < 12; id++) {
            Child child = new Child();
            child.id = id;
            child.name = "c" + id;
            child.parent = parent;
            em.persist(child);
        }
        em.getTransaction().commit();
        em.close();
        // The shared cache is emptied, so the handlers read the rows from the database rather than
        // objects cached during fill.
        emf.getCache().evictAll();
    }

    private Stage stageAll() {
        Stage stage = new Stage();
        Recorder listener = new Recorder();
        // The second query returns parent 1 again, which the first query already returned. The
        // test expects each entity to be staged only once.
        new JPAStoreToStageSH(UNIT, Arrays.asList("SELECT p FROM Parent p", "SELECT p FROM Parent p WHERE p.id = 1",
            "SELECT c FROM Child c")).processStage(stage, listener);
        assertTrue(listener.errors.isEmpty());
        return stage;
    }

    private static Object value(StageObject stageObject, String field) {
        // This throws ClassCastException if the field holds anything but a fundamental value.
        return ((FundamentalFieldValue) stageObject.getFieldValue(field)).getValue();
    }

    private static <T> T find(Class<T> clazz, long id) {
        EntityManager em = emf.createEntityManager();
        T found = em.find(clazz, id);
        // OneToMany is lazy by default in JPA, so the children list is loaded here, before the
        // manager is closed, for callers that count it later.
        if (found instanceof Parent) {
            ((Parent) found).children.size();
        }
        em.close();
        return found;
    }

    @Test
    public void queriesStageEveryEntityOnceWithReferences() {
        Stage stage = stageAll();

        // Four objects: parents 1 and 2 and children 10 and 11. The repeated parent 1 adds
        // nothing.
        assertEquals(4, stage.getStageObjects().size());
        // EntityKey compares ids with equals, so the id must be a Long: a Long 1 does not equal an
        // Integer 1.
        StageObject parent = stage.getObject(new EntityKey(Parent.class.getName(), 1L));
        assertEquals("p1", value(parent, "name"));
        // The count stays an Integer 3. A Long would not equal the boxed int in this assertion.
        assertEquals(3, value(parent, "count"));
        assertEquals(1000000L, ((Date) value(parent, "created")).getTime());
        List<Object> children = new ArrayList<Object>();
        // Each child reference is a stage reference whose index is that child's EntityKey.
        for (FieldValue element : ((CollectionFieldValue) parent.getFieldValue("children")).getValues()) {
            children.add(((StageReferenceFieldValue) element).getIndex());
        }
        assertTrue(children.containsAll(Arrays.asList(new EntityKey(Child.class.getName(), 10L),
            new EntityKey(Child.class.getName(), 11L))));
        StageObject child = stage.getObject(new EntityKey(Child.class.getName(), 10L));
        // The child's parent field refers to parent 1 through its EntityKey.
        assertEquals(new EntityKey(Parent.class.getName(), 1L),
            ((StageReferenceFieldValue) child.getFieldValue("parent")).getIndex());
    }

    @Test
    public void stageIsWrittenBackCreatedUpdatedAndDeleted() throws Exception {
        Stage stage = stageAll();
        // Names are changed in the stage only. The rows change when the stage is written back.
        stage.getObject(new EntityKey(Parent.class.getName(), 2L)).setFieldValue("name", new FundamentalFieldValue("p2-v2"));
        stage.getObject(new EntityKey(Child.class.getName(), 10L)).setFieldValue("name", new FundamentalFieldValue("c10-v2"));
        Recorder listener = new Recorder();
        new JPAStoreFromStageSH(UNIT).processStage(stage, listener);
        // The cache is evicted so find reads what the handler actually wrote.
        emf.getCache().evictAll();
        assertEquals("p2-v2", find(Parent.class, 2).name);
        assertEquals("c10-v2", find(Child.class, 10).name);
        assertEquals(2, find(Parent.class, 1).children.size());

        // All rows are deleted, so writing the same stage again must recreate every entity.
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.createQuery("DELETE FROM Child c").executeUpdate();
        em.createQuery("DELETE FROM Parent p").executeUpdate();
        em.getTransaction().commit();
        em.close();

        new JPAStoreFromStageSH(UNIT).processStage(stage, listener);
        // The listener is shared with the first write, so this also covers that run.
        assertTrue(listener.errors.isEmpty());
        Parent parent = find(Parent.class, 1);
        assertEquals("p1", parent.name);
        assertEquals(3, parent.count);
        assertEquals(1000000L, parent.created.getTime());
        assertEquals(2, parent.children.size());
        // Child 11's reference to parent 1 is restored from the stage.
        assertEquals(1L, find(Child.class, 11).parent.id);

        // Everything is set to ignore first, so only the rename of child 10 and the deletion of
        // child 11 take effect.
        for (StageObject stageObject : stage.getStageObjects()) {
            stageObject.setOperation(StageObjectOperation.ignore);
        }
        StageObject staged = stage.getObject(new EntityKey(Child.class.getName(), 10L));
        staged.setOperation(StageObjectOperation.update);
        staged.setFieldValue("name", new FundamentalFieldValue("renamed"));
        stage.getObject(new EntityKey(Child.class.getName(), 11L)).setOperation(StageObjectOperation.delete);
        new JPAStoreFromStageSH(UNIT).processStage(stage, listener);

        assertTrue(listener.errors.isEmpty());
        emf.getCache().evictAll();
        assertEquals("renamed", find(Child.class, 10).name);
        assertNull(find(Child.class, 11));
        // Parent 2 was ignored, so it keeps the name from the first write.
        assertEquals("p2-v2", find(Parent.class, 2).name);
    }

    @Test
    public void failureReachesTheListenerAndRollsBack() throws Exception {
        final StageObject good = new StageObject();
        good.setClassName(Parent.class.getName());
        good.setFieldValue("id", new FundamentalFieldValue(5L));
        final StageObject bad = new StageObject();
        bad.setClassName(Parent.class.getName());
        bad.setFieldValue("id", new FundamentalFieldValue(6L));
        bad.setFieldValue("nosuchfield", new FundamentalFieldValue("x"));
        // The stage is overridden so good is always written before bad.
        Stage stage = new Stage() {
            @Override
            public Collection<StageObject> getStageObjects() {
                return Arrays.asList(good, bad);
            }
        };
        Recorder listener = new Recorder();

        new JPAStoreFromStageSH(UNIT).processStage(stage, listener);

        // Exactly one IOException is reported for the missing field.
        assertEquals(1, listener.errors.size());
        assertTrue(listener.errors.get(0) instanceof IOException);
        // Parent 5, though valid, is absent, so its write was rolled back with the failing one.
        assertNull(find(Parent.class, 5));
    }

    @Test
    public void externalReferenceMappingsAreStoredAndRead() throws Exception {
        JPAExternalReferenceResolver resolver = new JPAExternalReferenceResolver(UNIT);
        Parent parent = find(Parent.class, 1);

        // relate stores a mapping from GUID g-1 to parent 1, which getObject and getKey then read
        // in both directions.
        resolver.relate(new GUID("g-1"), parent);

        assertEquals("p1", ((Parent) resolver.getObject(new GUID("g-1"))).name);
        assertEquals(new GUID("g-1"), resolver.getKey(parent));
        assertNull(resolver.getObject(new GUID("unknown")));
        // Relating the same key to the same entity again is accepted.
        resolver.relate(new GUID("g-1"), parent);
        try {
            // Relating g-1 to a different entity must throw IOException.
            resolver.relate(new GUID("g-1"), find(Parent.class, 2));
            fail();
        } catch (IOException expected) {
        }
    }
}
