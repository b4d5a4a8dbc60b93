package com.belrito.android.xsilibrary.core;

/**
 * The user's profile, as read from the XSI Profile document.
 * 
 */
public class UserProfileData {

	private String firstName;

	private String lastName;

	private String groupId;

	private String serviceProvider;

	/**
	 * false until set.
	 */
	private boolean isEnterprise;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the user's full name.
	 */
	public String getName() {
		// Null parts are skipped, and a space is added only between two parts. The first name
		// alone gives the first name, the last name alone gives the last name, and neither gives
		// "".
		StringBuilder name = new StringBuilder();
		if (firstName != null) {
			name.append(firstName);
		}
		if (lastName != null) {
			if (name.length() > 0) {
				name.append(' ');
			}
			name.append(lastName);
		}
		return name.toString();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * @return the id of the service provider or enterprise the user's group belongs to.
	 */
	public String getServiceProvider() {
		return serviceProvider;
	}

	public void setServiceProvider(String serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	/**
	 * @return whether the service provider is an enterprise.
	 */
	public boolean isEnterprise() {
		return isEnterprise;
	}

	public void setEnterprise(boolean isEnterprise) {
		this.isEnterprise = isEnterprise;
	}
}
