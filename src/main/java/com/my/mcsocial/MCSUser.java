/*
 * Holds one network user's fields as public values, which each network's subclass sets through
 * package-private setters. socialId is fixed at construction and tells the networks apart.
 * getAvatarUrl returns "" here and is overridden by networks that have pictures, such as
 * MCSOkUser.
 */
package com.my.mcsocial;

/**
 * A user of one network. The network's own subclasses fill it from their answers.
 */
public class MCSUser {
    public final int socialId;
    public String id;
    public String nick;
    public String name;
    public String firstName;
    public String lastName;
    public String middleName;
    public MCSDate birthDate;
    public String location;
    public String gender;

    public MCSUser(int socialId) {
        this.socialId = socialId;
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * Sets all five name fields at once, so a network that lacks some of them passes null or ""
     * for those.
     */
    void setName(String nick, String name, String firstName, String lastName, String middleName) {
        this.nick = nick;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
    }

    void setBirthDate(MCSDate birthDate) {
        this.birthDate = birthDate;
    }

    void setLocation(String location) {
        this.location = location;
    }

    void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * The same value as the public socialId field.
     */
    public int socialId() {
        return socialId;
    }

    public String userId() {
        return id;
    }

    /**
     * "" when the network gives no picture.
     */
    public String getAvatarUrl(int width, int height) {
        return "";
    }

    @Override
    public String toString() {
        return "MCSUser{socialId=" + socialId + ", id='" + id + "', nick='" + nick + "', name='" + name
                + "', firstName='" + firstName + "', lastName='" + lastName + "', middleName='" + middleName
                + "', birthDate=" + birthDate + ", location='" + location + "', gender='" + gender + "'}";
    }
}
