/*
 * Mutable holder for a named key entry: a name, a key alias, a secret as a char array and several
 * optional string attributes. It is filled either by the five-argument constructor or by setters,
 * and read back through getters with no checks or copying.
 */
package app.crypto;

public class KeyRecord {
    String name = null;
    String alias = null;
    char[] secret = null;
    String tag = null;
    String subject = null;
    String hint = null;
    String extra = null;
    boolean enabled = false;
    String value = null;

    public KeyRecord() {
    }

    public KeyRecord(String name, String alias, char[] secret, String tag, String subject) {
        this.name = name;
        // A null or empty alias falls back to the name plus a fixed suffix, so name "backup" gives
        // alias "backup_key_alias", and a null name gives "null_key_alias".
        if (alias == null || alias.isEmpty()) {
            this.alias = name + "_key_alias";
        } else {
            this.alias = alias;
        }
        this.secret = secret;
        this.tag = tag;
        this.subject = subject;
    }

    public String getTag() {
        return this.tag;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the held array itself, so a caller that clears it also clears the record's secret.
     */
    public char[] getSecret() {
        return this.secret;
    }

    public String getValue() {
        return this.value;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getHint() {
        return this.hint;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSecret(char[] secret) {
        this.secret = secret;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
