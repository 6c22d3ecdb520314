/*
 * A platform entity for one line of a PomsOrder, with a line number, a product and a price. Its
 * identifier is built from the order and the line number, so a line is found by the pair rather
 * than by its own id.
 */
package oracle.communications.platform.ies.poms;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import oracle.communications.platform.persistence.Identifier;
import oracle.communications.platform.persistence.impl.PersistentImpl;

/**
 * Test platform entity, found by its order and number.
 */
@Entity(name = "OrderLine")
public class OrderLine extends PersistentImpl {

    private int lineNo;

    private String product;

    private double price;

    /**
     * This side owns the link to the order, so each line row points at its order.
     */
    @ManyToOne
    private PomsOrder order;

    @Override
    public Identifier makeIdentifier() {
        return new Identifier(this, "order", "lineNo");
    }

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public PomsOrder getOrder() {
        return order;
    }

    public void setOrder(PomsOrder order) {
        this.order = order;
    }
}
