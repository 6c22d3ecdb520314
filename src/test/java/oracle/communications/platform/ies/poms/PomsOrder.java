/*
 * A JPA test entity, stored under the entity name PomsOrder, whose identifier is built from its
 * code field. It holds scalar fields of several types, two element collections, a privately owned
 * set of OrderLine rows and a one-to-one primary line. Each getter and setter reads or replaces
 * its field directly, with no checks or copying.
 */
package oracle.communications.platform.ies.poms;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import oracle.communications.platform.persistence.Identifier;
import oracle.communications.platform.persistence.impl.PersistentImpl;

import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * Test platform entity, found by its code, owning its lines.
 */
@Entity(name = "PomsOrder")
public class PomsOrder extends PersistentImpl {

    /**
     * Persisted by constant name rather than ordinal, because of the Enumerated STRING mapping on
     * the field.
     */
    public enum Status { OPEN, CLOSED }

    private String code;

    private int quantity;

    /**
     * Stored as a timestamp, so the time of day is kept along with the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Enumerated(EnumType.STRING)
    private Status status;

    private Locale locale;

    private byte[] data;

    private Long weight;

    private Boolean urgent;

    private char grade;

    /**
     * Starts as an empty map, so a new order never returns null here until setCounts replaces it.
     */
    @ElementCollection
    private Map<String, Integer> counts = new HashMap<String, Integer>();

    @ElementCollection
    private Set<String> tags = new HashSet<String>();

    /**
     * The OrderLine side holds the link through its order field. PrivateOwned is the EclipseLink
     * mapping under which a line removed from this set is deleted, not just unlinked.
     */
    @OneToMany(mappedBy = "order")
    @PrivateOwned
    private Set<OrderLine> lines = new HashSet<OrderLine>();

    /**
     * A single reference kept apart from the lines set.
     */
    @OneToOne
    private OrderLine primaryLine;

    @Override
    public Identifier makeIdentifier() {
        // The identity is this object plus the field name code, so code must be set before the
        // identifier is used.
        return new Identifier(this, "code");
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns the stored array itself, so changes made by the caller reach this entity.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Long getWeight() {
        return weight;
    }

    public void setWeight(Long weight) {
        this.weight = weight;
    }

    public Boolean getUrgent() {
        return urgent;
    }

    public void setUrgent(Boolean urgent) {
        this.urgent = urgent;
    }

    public char getGrade() {
        return grade;
    }

    public void setGrade(char grade) {
        this.grade = grade;
    }

    /**
     * Returns the live map, so callers can change it in place. The setter swaps in the caller's
     * map as given.
     */
    public Map<String, Integer> getCounts() {
        return counts;
    }

    public void setCounts(Map<String, Integer> counts) {
        this.counts = counts;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public Set<OrderLine> getLines() {
        return lines;
    }

    public void setLines(Set<OrderLine> lines) {
        this.lines = lines;
    }

    public OrderLine getPrimaryLine() {
        return primaryLine;
    }

    public void setPrimaryLine(OrderLine primaryLine) {
        this.primaryLine = primaryLine;
    }
}
