// Stand-in for the outside video SDK type of this name: one ICE server's url and credentials.
// Equal values are equal servers, so a Set of them drops duplicates.
package com.twilio.video;

public class IceServer {

    final String url;
    final String username;
    final String password;

    public IceServer(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IceServer)) {
            return false;
        }
        IceServer other = (IceServer) o;
        return same(url, other.url) && same(username, other.username) && same(password, other.password);
    }

    @Override
    public int hashCode() {
        int result = url == null ? 0 : url.hashCode();
        result = 31 * result + (username == null ? 0 : username.hashCode());
        result = 31 * result + (password == null ? 0 : password.hashCode());
        return result;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
