package oracle.communications.platform.ies.jpa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Plain JPA test entity with an assigned id and a list of children.
 */
@Entity
public class Parent {

    @Id
    public long id;

    public String name;

    public int count;

    @Temporal(TemporalType.TIMESTAMP)
    public Date created;

    @OneToMany(mappedBy = "parent")
    public List<Child> children = new ArrayList<Child>();
}
