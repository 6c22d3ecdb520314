/*
 * Exercises the handlers that copy plain Java objects into a stage and back into a target
 * collection. stage() links a Person to an Address and a Company through a test model and an
 * in-memory resolver, then stages them. The tests then rebuild objects into a list and check the
 * field values, references, operations, matching by class and id, and how failures reach the
 * listener.
 */
package oracle.communications.platform.ies.javaobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.platform.ies.ExternalReferenceFieldValue;
import oracle.communications.platform.ies.ExternalReferenceKey;
import oracle.communications.platform.ies.ExternalReferenceResolver;
import oracle.communications.platform.ies.FundamentalFieldValue;
import oracle.communications.platform.ies.ModelMetadata;
import oracle.communications.platform.ies.Recorder;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageObjectOperation;
import oracle.communications.platform.ies.StageReferenceFieldValue;
import oracle.communications.platform.ies.jpa.Child;
import oracle.communications.platform.ies.jpa.Parent;
import oracle.communications.platform.ies.xfile.GUID;

import org.junit.Test;

public class JavaObjectsTest {

    /**
     * Person is equal to any other Person with the same name, whatever the age. So the two "ann"
     * persons of operationsCreateUpdateAndDelete are equal, and target.contains matches by name.
     */
    public static class Person {
        public String name;
        public int age;
        /**
         * The address points back to its owner, which makes a Person-Address cycle that the
         * rebuilt objects must keep.
         */
        public Address address;
        /**
         * tags and scores start empty and are filled by stage(). LinkedHashMap keeps the x then y
         * order of the scores.
         */
        public List<String> tags = new ArrayList<String>();
        public Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
        /**
         * The employer is never added to the list of objects to stage. It is related to a GUID in
         * the resolver, and the test expects it as an external reference.
         */
        public Company employer;

        public Person() {
        }

        Person(String name, int age) {
            this.name = name;
            this.age = age;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Person && ((Person) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    public static class Address {
        public String street;
        public Person owner;
    }

    public static class Company {
        public String name;
    }

    /** Counts the three classes in; every field is in the model. */
    static class Model implements ModelMetadata {
        public boolean isInModel(Object object) {
            return object instanceof Person || object instanceof Address || object instanceof Company;
        }

        public boolean isFieldInModel(Object object, Field field) {
            return true;
        }
    }

    /** Relates keys to objects in memory, as a caller's resolver does. */
    static class Resolver implements ExternalReferenceResolver {
        Map<Object, ExternalReferenceKey> keys = new HashMap<Object, ExternalReferenceKey>();
        Map<ExternalReferenceKey, Object> objects = new HashMap<ExternalReferenceKey, Object>();

        public Object getObject(ExternalReferenceKey key) {
            return objects.get(key);
        }

        public void relate(ExternalReferenceKey key, Object object) {
            keys.put(object, key);
            objects.put(key, object);
        }

        public ExternalReferenceKey getKey(Object object) {
            return keys.get(object);
        }
    }

    /**
     * JUnit creates a new test instance per test, so each test starts with an empty resolver and
     * its own acme company.
     */
    private Resolver resolver = new Resolver();
    private Company acme = new Company();

    /** Stages the person, and the address when one is given, as JavaObjectsToStageSH does. */
    private Stage stage(Person person, Address address) {
        // The list is copied because the list from Arrays.asList is fixed-size and the address may
        // be added to it.
        List<Object> objects = new ArrayList<Object>(Arrays.asList(person));
        // With no address, only the person is staged. Tags, scores and employer are set either
        // way.
        if (address != null) {
            person.address = address;
            address.owner = person;
            address.street = "Main";
            objects.add(address);
        }
        person.tags.addAll(Arrays.asList("a", "b"));
        person.scores.put("x", 1);
        person.scores.put("y", 2);
        person.employer = acme;
        // acme is related to GUID acme on every call, so an employer reference can be turned into
        // a key while staging and back into acme while rebuilding.
        resolver.relate(new GUID("acme"), acme);
        Stage stage = new Stage();
        Recorder listener = new Recorder();
        new JavaObjectsToStageSH(objects, new JavaObjectsObjectKeyFactory(), new Model(), resolver)
            .processStage(stage, listener);
        // Staging itself must report no errors, so failures seen later come from the import side.
        assertTrue(listener.errors.isEmpty());
        return stage;
    }

    @Test
    public void objectsGoThroughAStageIntoAnotherCollection() {
        Person person = new Person("ann", 30);
        Address address = new Address();
        Stage stage = stage(person, address);

        // Only the person and the address are staged. acme appears only as a reference.
        assertEquals(2, stage.getStageObjects().size());
        // The staged person is looked up with the person object itself.
        StageObject staged = stage.getObject(person);
        assertEquals(Person.class.getName(), staged.getClassName());
        assertTrue(staged.getFieldValue("address") instanceof StageReferenceFieldValue);
        // The employer field holds an external reference with the GUID key, not a staged copy of
        // the company.
        assertEquals(new GUID("acme"), ((ExternalReferenceFieldValue) staged.getFieldValue("employer")).getKey());

        List<Object> target = new ArrayList<Object>();
        Recorder listener = new Recorder();
        new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), resolver).processStage(stage, listener);

        assertTrue(listener.errors.isEmpty());
        assertEquals(2, target.size());
        // The order of objects in the target is not fixed, so whichever entry is the Person is
        // taken.
        Person rebuilt = (Person) target.get(target.get(0) instanceof Person ? 0 : 1);
        assertEquals("ann", rebuilt.name);
        assertEquals(30, rebuilt.age);
        assertEquals(Arrays.asList("a", "b"), rebuilt.tags);
        assertEquals(person.scores, rebuilt.scores);
        // The external reference is resolved back through the resolver to the very same acme
        // instance, not a copy.
        assertSame(acme, rebuilt.employer);
        assertEquals("Main", rebuilt.address.street);
        // The cycle is rebuilt between the new objects: the new address points back to the new
        // person, not to the one staged.
        assertSame(rebuilt, rebuilt.address.owner);
        assertTrue(target.contains(rebuilt.address));
    }

    @Test
    public void operationsCreateUpdateAndDelete() {
        Person person = new Person("ann", 31);
        Address address = new Address();
        Stage stage = stage(person, address);
        // existing has the same name as the staged person but another age, so it equals it by
        // Person.equals.
        Person existing = new Person("ann", 30);
        Address oldAddress = new Address();
        List<Object> target = new ArrayList<Object>(Arrays.asList(existing, oldAddress));

        // For update, the existing instance stays first in the list and gets the staged age of 31.
        // A size of three means one object was added beside the two already there.
        stage.getObject(person).setOperation(StageObjectOperation.update);
        new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), resolver).processStage(stage, new Recorder());
        assertSame(existing, target.get(0));
        assertEquals(31, existing.age);
        assertEquals(3, target.size());

        // After the create run, every Person in the list must be a new instance, and exactly one
        // Person may remain, with the staged age.
        stage.getObject(person).setOperation(StageObjectOperation.create);
        new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), resolver).processStage(stage, new Recorder());
        Person created = null;
        for (Object o : target) {
            if (o instanceof Person) {
                assertTrue(created == null && o != existing);
                created = (Person) o;
            }
        }
        assertEquals(31, created.age);

        stage.getObject(person).setOperation(StageObjectOperation.delete);
        // The address is set to ignore, so only the person is deleted.
        stage.getObject(address).setOperation(StageObjectOperation.ignore);
        new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), resolver).processStage(stage, new Recorder());
        // contains uses the name-based equals, so this asserts that no Person named ann remains,
        // not just that the original instance is gone.
        assertTrue(!target.contains(existing));
    }

    @Test
    public void entitiesMatchByClassAndId() {
        // A Parent and a Child both have id 1. Only the Child staged for deletion may go.
        Parent parent = new Parent();
        parent.id = 1;
        Child child = new Child();
        child.id = 1;
        List<Object> target = new ArrayList<Object>(Arrays.asList(parent, child));
        StageObject staged = new StageObject();
        staged.setClassName(Child.class.getName());
        // The id is staged as a Long. The fields are primitive longs.
        staged.setFieldValue("id", new FundamentalFieldValue(1L));
        staged.setOperation(StageObjectOperation.delete);
        Stage stage = new Stage();
        stage.addObject(staged);

        // No resolver is needed, since the staged object has no references.
        new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), null).processStage(stage, new Recorder());

        assertEquals(Arrays.asList((Object) parent), target);
    }

    @Test
    public void objectIsRebuiltAfterAFailedCopyIsMended() {
        StageObject staged = new StageObject();
        staged.setClassName(Person.class.getName());
        staged.setFieldValue("name", new FundamentalFieldValue("bob"));
        // A field Person does not have makes the first copy fail with one reported error.
        staged.setFieldValue("nosuchfield", new FundamentalFieldValue("x"));
        Stage stage = new Stage();
        stage.addObject(staged);
        List<Object> target = new ArrayList<Object>();
        Recorder listener = new Recorder();
        new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), null).processStage(stage, listener);
        assertEquals(1, listener.errors.size());

        // The same listener is reused. The error count staying at one after the second run means
        // that run reported nothing new.
        staged.getFieldValues().remove("nosuchfield");
        staged.setFieldValue("age", new FundamentalFieldValue(5));
        new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), null).processStage(stage, listener);

        assertEquals(1, listener.errors.size());
        // The mended run leaves the person with age 5 as the first entry of the target.
        assertEquals(5, ((Person) target.get(0)).age);
    }

    @Test
    public void externalReferenceWithoutResolverReachesTheListener() {
        Person person = new Person("ann", 30);
        // The person is staged without an address, but the employer is still an external reference
        // to acme.
        Stage stage = stage(person, null);
        List<Object> target = new ArrayList<Object>();
        Recorder listener = new Recorder();

        // With no resolver, the external reference cannot be resolved. The test expects one
        // IOException on the listener and an untouched target.
        new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), null).processStage(stage, listener);

        assertEquals(1, listener.errors.size());
        assertTrue(listener.errors.get(0) instanceof IOException);
        assertTrue(target.isEmpty());
    }
}
