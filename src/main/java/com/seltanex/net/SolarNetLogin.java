/*
 * Performs a login handshake over an existing connection, then hands the same streams to the
 * secure protocol. It sends the organization, user name, password and software version as one JSON
 * login message, reads one JSON reply, and fails with an IOException carrying the server's
 * explanation if login is refused.
 */
package com.seltanex.net;

import com.google.gson.Gson;
import com.seltanex.gui.TR;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.solarnet.messages.MsgLogin;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SolarNetLogin
{
    public static MsgLoginResponse connect(SecureProtocol sp, Connection c, String organization, String username, String password, String softwareVersion)
        throws IOException
    {
        InputStream in = c.getInputStream();
        OutputStream out = c.getOutputStream();

        Gson gson = new Gson();

        MsgLogin login = new MsgLogin();

        login.organization = organization;
        login.username = username;
        login.password = password;
        login.version = softwareVersion;

        FileUtils.writeLongUTF(out, gson.toJson(login));

        String r = FileUtils.readLongUTF(in);

        MsgLoginResponse loginResponse = gson.fromJson(r, MsgLoginResponse.class);
        
        if(!loginResponse.success)
        {
        	System.out.println("Error! Error! Will Robinson!");
            throw new IOException(TR.get("Unable to log in to SolarNet server:")+" "+loginResponse.explanation);
        }

        // This is reached only after a successful login; the secure protocol takes over the
        // already opened streams, using the protocol version the server returned.
        sp.connect(c, in, out, loginResponse.protocolVersion, true);

        return loginResponse;
    }
}
