package org.qualario.commonlibrary.socialmedia;

/**
 * What a social sign-in hands to its ResultHandler.
 */
public class SignInResults {

    private String displayName;
    private String givenName;
    private String familyName;
    private String email;
    private String id;
    private String photoUrl;
    private String token;
    private String serverAuthCode;
    private String message;
    private boolean status;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getGivenName() { return givenName; }
    public void setGivenName(String givenName) { this.givenName = givenName; }
    public String getFamilyName() { return familyName; }
    public void setFamilyName(String familyName) { this.familyName = familyName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPhotoUrl() { return photoUrl; }
    public void setPhotoUrl(String photoUrl) { this.photoUrl = photoUrl; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getServerAuthCode() { return serverAuthCode; }
    public void setServerAuthCode(String serverAuthCode) { this.serverAuthCode = serverAuthCode; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public boolean getStatus() { return status; }
    public void setStatus(boolean status) { this.status = status; }
}
