/*
 * Stand-in for the persistence platform's Guids table, which no package registry serves.
 */
package oracle.communications.platform.persistence.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Relates a reference key (a GUID) to an entity by its class name and entity id.
 */
@Entity
public class Guids {

    @Id
    @GeneratedValue
    private Long id;

    private String referenceKey;

    private String referenceKeyClassName;

    private String eClass;

    private String eid;

    public String getReferenceKey() {
        return referenceKey;
    }

    public void setReferenceKey(String referenceKey) {
        this.referenceKey = referenceKey;
    }

    public String getReferenceKeyClassName() {
        return referenceKeyClassName;
    }

    public void setReferenceKeyClassName(String referenceKeyClassName) {
        this.referenceKeyClassName = referenceKeyClassName;
    }

    public String getEClass() {
        return eClass;
    }

    public void setEClass(String eClass) {
        this.eClass = eClass;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }
}
