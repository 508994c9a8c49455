/*
 * Holds per-connection authentication state: a session, an authed flag and an SNI name. reset
 * clears all three.
 */
package com.selrovel.protocol.connection;

import com.alibaba.wukong.auth.Session;

public class SessionContext {

    private Session session;

    private boolean authed;

    private String sni;

    public void reset() {
        session = null;
        authed = false;
        sni = null;
    }

    public String getSni() {
        return sni;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session lwsSession) {
        this.session = lwsSession;
    }

    public boolean isAuthed() {
        return authed;
    }

    public void setAuthed(boolean authed) {
        // The flag is kept only when a session of version 1 or higher is already set, so
        // setSession must come first. For example, with a version-0 session, setAuthed(true)
        // leaves isAuthed false.
        if (session != null && session.getVersion() >= 1) {
            this.authed = authed;
        } else {
            this.authed = false;
        }
    }
}
