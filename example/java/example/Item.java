/*
 * JPA entity mapped to table example_item and audited by Hibernate Envers. The no-argument
 * constructor serves the persistence provider, and the other builds an item in one step, as
 * ItemTotalQuery does. There are only getters, so the fields change only through the constructor
 * or persistence.
 */
package example;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.envers.Audited;

/**
 * The example web app's entity: a string, an int, a date and eff/exp date columns, audited.
 */
@Entity
@Table(name = "example_item")
@Audited
public class Item
{
	/**
	 * Generated on save, so it stays null for an item that was never persisted, such as
	 * ItemTotalQuery's total row.
	 */
	@Id
	@GeneratedValue
	private Integer	id;
	private String	name;
	private int		qty;
	/**
	 * TIMESTAMP keeps date and time, while effDate and expDate keep only the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date	creDttm;
	@Temporal(TemporalType.DATE)
	@Column(name = "EFF_DATE")
	private Date	effDate;
	@Temporal(TemporalType.DATE)
	@Column(name = "EXP_DATE")
	private Date	expDate;


	public Item()
	{
	}

	public Item(String name, int qty, Date creDttm, Date effDate, Date expDate)
	{
		this.name = name;
		this.qty = qty;
		this.creDttm = creDttm;
		this.effDate = effDate;
		this.expDate = expDate;
	}

	public Integer getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getQty()
	{
		return qty;
	}

	public Date getCreDttm()
	{
		return creDttm;
	}

	public Date getEffDate()
	{
		return effDate;
	}

	public Date getExpDate()
	{
		return expDate;
	}
}
