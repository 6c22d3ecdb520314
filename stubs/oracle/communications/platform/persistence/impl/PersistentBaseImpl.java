/*
 * Stand-in for the persistence platform's base implementation, which no package registry serves.
 * Here it is the finder, bound to an EntityManager.
 */
package oracle.communications.platform.persistence.impl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;

import oracle.communications.platform.persistence.Finder;

/**
 * Finds entities by example with a JPQL query whose values are bound as parameters.
 */
public class PersistentBaseImpl implements Finder {

    private EntityManager em;

    public void setPersistenceManager(EntityManager em) {
        this.em = em;
    }

    @Override
    public Collection findByEntity(Object probe, String[] fieldNames) {
        EntityType<?> type = em.getMetamodel().entity(probe.getClass());
        List<String> names = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for (SingularAttribute<?, ?> attribute : type.getSingularAttributes()) {
            Object value = read(probe, attribute.getName());
            boolean named = Arrays.asList(fieldNames).contains(attribute.getName());
            if (fieldNames.length > 0 ? named : (value != null && !attribute.isId())) {
                names.add(attribute.getName());
                values.add(value);
            }
        }
        StringBuilder jpql = new StringBuilder("SELECT o FROM " + type.getName() + " o");
        for (int i = 0; i < names.size(); i++) {
            jpql.append(i == 0 ? " WHERE " : " AND ").append("o.").append(names.get(i));
            jpql.append(values.get(i) == null ? " IS NULL" : " = :p" + i);
        }
        Query query = em.createQuery(jpql.toString());
        for (int i = 0; i < names.size(); i++) {
            if (values.get(i) != null) {
                query.setParameter("p" + i, values.get(i));
            }
        }
        return query.getResultList();
    }

    /**
     * The value of the named field of the object, declared in its class or a superclass; null when
     * there is no such field.
     */
    public static Object read(Object probe, String name) {
        for (Class<?> clazz = probe.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(probe);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
