package oracle.communications.platform.ies.poms;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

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

    public enum Status { OPEN, CLOSED }

    private String code;

    private int quantity;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created;

    @Enumerated(EnumType.STRING)
    private Status status;

    private Locale locale;

    @OneToMany(mappedBy = "order")
    @PrivateOwned
    private Set<OrderLine> lines = new HashSet<OrderLine>();

    @OneToOne
    private OrderLine primaryLine;

    @Override
    public Identifier makeIdentifier() {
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
