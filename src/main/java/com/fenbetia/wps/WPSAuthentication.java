package com.fenbetia.wps;

import java.io.Serializable;

/**
 * Username and realm used to authenticate with the service.
 *
 * @see WPS
 */
public final class WPSAuthentication implements Serializable
{
    /**
     * Fixed so that serialized instances stay compatible.
     */
    private final static long serialVersionUID = -6753952426227660682L;

    private final String username;
    private final String realm;

    /**
     * Construct an Authentication.
     *
     * @param username the user name
     * @param realm the realm
     */
    public WPSAuthentication(final String username, final String realm)
    {
        super();
        this.username = username;
        this.realm = realm;
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean ret = false;
        if(obj != null) {
            try {
                // Any object that is not a WPSAuthentication fails this cast, and equals returns
                // false.
                final WPSAuthentication compare = (WPSAuthentication)obj;
                // The field comparison is null-safe: two null usernames, or two null realms, count
                // as equal.
                if((this.username == compare.username || (this.username != null && this.username.equals(compare.username))) &&
                   (this.realm == compare.realm || (this.realm != null && this.realm.equals(compare.realm)))) {
                    ret = true;
                }
            } catch(java.lang.ClassCastException c) {
            }
        }
        return ret;
    }

    /**
     *
     * Return the realm.
     *
     * @return the realm.
     */
    public String getRealm()
    {
        return this.realm;
    }

    /**
     *
     * Return the username.
     *
     * @return the username.
     */
    public String getUsername()
    {
        return this.username;
    }

    @Override
    public int hashCode()
    {
        // Equal usernames and realms give equal hash codes, which keeps this consistent with
        // equals.
        return (java.util.Objects.hashCode(username) + 629) * 37 + java.util.Objects.hashCode(realm);
    }

}
