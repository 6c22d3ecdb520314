package oracle.communications.platform.ies.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Plain JPA test entity pointing back to its parent.
 */
@Entity
public class Child {

    @Id
    public long id;

    public String name;

    @ManyToOne
    public Parent parent;
}
