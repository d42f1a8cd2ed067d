package com.galritro.apac.smartjobs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.niusounds.asd.Persistent;
import com.niusounds.asd.PrimaryKey;
import com.niusounds.asd.TableName;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A driver, a row of the Users table. type is the user type's code, e.g. "DRIVER". createdAt is
 * stored but never serialized; the encrypted password is neither stored nor serialized.
 */
@TableName("Users")
public class User {
    /**
     * Also the hash code, so it must not change while the user sits in a hash set or map.
     */
    @Persistent @PrimaryKey private int id;
    @Persistent private int companyId;
    @Persistent private String email;
    @Persistent private String firstName;
    @Persistent private String lastName;
    @Persistent private String username;
    @Persistent private String mobile;
    @Persistent private String externalId;
    @Persistent private String type;
    @JsonIgnore
    @Persistent private Date createdAt;

    private String encryptedPassword;

    public User() {
        super();
    }

    /**
     * A null id leaves the id to the insert.
     */
    public User(Integer id) {
        this.id = id == null ? 0 : id;
    }

    /**
     * From the server's user JSON, read as the importer reads it: missing strings become "", a
     * missing or non-numeric companyId -1, and a type without a code "DRIVER".
     */
    public User(JSONObject json) throws JSONException {
        // The only required field: getInt throws JSONException when id is missing or not a number.
        id = json.getInt("id");
        // optInt also reads numeric text, e.g. "12" gives 12.
        companyId = json.optInt("companyId", -1);
        email = json.optString("email");
        firstName = json.optString("firstName");
        lastName = json.optString("lastName");
        username = json.optString("username");
        mobile = json.optString("mobile");
        externalId = json.optString("externalId");
        // A missing or JSON-null type leaves type null; "DRIVER" is used only when type is present
        // but is not an object with a code, e.g. a plain string.
        if (!json.isNull("type")) {
            JSONObject userType = json.optJSONObject("type");
            type = userType != null && !userType.isNull("code") ? userType.getString("code") : "DRIVER";
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
    /**
     * First and last name with a space between, e.g. "Jane Citizen".
     */
    public String getFullName() {
        // A null name shows as "null", e.g. "Jane null".
        return firstName + " " + lastName;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /**
     * Equality rests only on id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        // Users built without an id all have id 0 and so equal each other.
        return id == user.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Email, mobile, type and the password stay out of this text.
        return "User{" +
                "id=" + id +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", externalId='" + externalId + '\'' +
                '}';
    }
}
