package au.com.belvivik.msign.network;

/***********************************************************************************************************************
 * UserProfile is model for user profile.
 * <p/>
 **********************************************************************************************************************/

public class UserProfile {

    /**
     * Plain mutable holder with no validation. Every setter stores the value as given, including
     * null, and every String field stays null until set.
     */
    private String          userName;
    /**
     * Password, token and secret are kept as plain Strings and their getters return them
     * unchanged.
     */
    private String          password;
    private String          email;
    private String          token;
    private String          phone;

    private String          address;
    private String          city;
    private String          country;
    private String          zipCode;

    private String          firstName;
    private String          lastName;
    private String          birthDate;
    private String          gender;
    private String          title;
    private String          notes;
    private int             retryCount;


    private String          reference;
    /**
     * Primitive fields start at 0 or false, so a fresh profile gives timeout 0 and verified and
     * remember false.
     */
    private int             timeout;
    private boolean         remember;
    private boolean         verified;

    private String          language;
    private String          secret;


    /**
     * Nothing here is synchronized; a profile shared between threads needs outside locking.
     */
    public void setRemember(boolean remember) {
        this.remember = remember;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getTimeout() {
        return timeout;
    }


    //getters
    public String getGender() {
        return gender;
    }

    public String getToken() {
        return token;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getAddress() {
        return address;
    }

    public String getLastName() {
        return lastName;
    }

    public String getSecret() {
        return secret;
    }

    public String getPhone() {
        return phone;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getCity() {
        return city;
    }

    public String getTitle() {
        return title;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getLanguage() {
        return language;
    }

    public boolean getVerified() {
        return verified;
    }

    public boolean getRemember() {
        return remember;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setToken(String token) {this.token = token;}
}
