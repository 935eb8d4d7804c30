/*
 * A category with an id, a name, an optional parent and an optional group. equals and hashCode use
 * only the id, so categories that share an id but differ in name or parent collapse into one in
 * sets and maps.
 */
package com.dalvevel.commons.feed.citysearch;

import java.io.Serializable;

/**
 * A listing category, with an optional parent category and group. Categories are equal by id.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = -2284326441622350143L;
	/**
	 * Compared with equalsIgnoreCase, so "Payment" and "PAYMENT" also match.
	 */
	private static final String PAYMENT = "payment";

	private String id;
	private String name;
	private Category parent;
	private Group group;

	public Category(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Category getParent() {
		return parent;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * True when the category belongs to the "payment" group, in any case.
	 */
	public boolean isPayment() {
		return group != null && PAYMENT.equalsIgnoreCase(group.getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Category)) return false;
		Category other = (Category) obj;
		// Two categories that both have a null id are equal.
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which matches equals.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Group defines no equals of its own, so two groups compare by identity.
	 */
	public static class Group implements Serializable {
		private static final long serialVersionUID = 5197350425871253436L;

		private String id;
		private String name;

		public Group(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}
}
