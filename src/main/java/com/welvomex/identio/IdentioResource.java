package com.welvomex.identio;

import android.os.AsyncTask;

import com.welvomex.endurosync.EnduroException;
import com.welvomex.endurosync.EnduroExpiredException;
import com.welvomex.endurosync.EnduroXmlDocument;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named resource login. Its token is cached in memory and stored per client and resource.
 */
public class IdentioResource {
    public String token=null;
    public String resource="";
    public IdentioClient client=null;


    /**
     * Create Identio resource contract
     *
     * @param client
     */
    public IdentioResource(IdentioClient client) {
        this.client=client;
    }


    /**
     * Return token key for storing with preferences
     *
     * @return
     */
    String getTokenKey()
    {
        // The client's key with resource "files" gives "a1/p1/u1/files/token". An empty resource
        // gives "a1/p1/u1//token".
        return client.getTokenKey(resource+"/token");
    }


    /**
     * Restore token from runtime storage
     *
     * @return
     */
    public String getToken()
    {
        return IdentioConstants.getStringPref(getTokenKey());
    }


    /**
     * Store token into runtime storage
     */
    public void saveToken()
    {
        IdentioConstants.saveStringPref(getTokenKey(),token);
    }


    /**
     * Clear token from runtime storage
     */
    public void clearToken()
    {
        token=null;
        IdentioConstants.clearPref(getTokenKey());
    }


    /**
     * Asynchronously Connect and obtain connect token
     */
    public void connectAsync(final IIdentioAsync<IdentioResource> async)
    {
        AsyncTask<Object,Void,IdentioResource> task=new AsyncTask<Object,Void,IdentioResource>()
        {
            IIdentioAsync<IdentioResource>   async;
            IdentioException                  ex;

            @Override
            protected IdentioResource doInBackground(Object...objs) {
                IdentioResource res=(IdentioResource)objs[0];
                async=(IIdentioAsync<IdentioResource>)objs[1];

                try {
                    connect();
                    return res;
                } catch(Exception ex) {
                    this.ex=new IdentioException(ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(IdentioResource result)
            {
                if (result==null) async.failed(ex);
                else async.success(result);
            }
        };

        // Shares the client's executor, so connects queue behind pending authorizations.
        task.executeOnExecutor(client.identio.executor,new Object[]{ this,async});
    }


    /**
     * Connect obtains a token to log into the resource.
     */
    public void connect() throws Exception
    {
        // An empty stored token counts as absent and triggers a fresh connect.
        if (token==null) token=getToken();

        //
        // Handle recovery if the client authorization key
        // has expired or becomes expired between being a
        // valid token, and taking time to connect
        //
        if ((token==null)||(token.length()==0)) {
            try {
                // Retries only once. The expired login token is cleared so authorize fetches a new
                // one, and a second failure of any kind propagates.
                doConnect();
            } catch(EnduroExpiredException ex) {
                client.clearLoginToken();
                doConnect();
            }
        }
    }


    /**
     * Handle internal connection function piece
     * for handling token expired from looping
     * by dealing with token expiration.
     *
     * @throws Exception
     */
    void doConnect() throws Exception
    {
        // prepare and authorize reuse cached tokens, so they only contact the server when a token
        // is missing.
        client.prepare();
        client.authorize();
        EnduroXmlDocument doc=connectXmlDoc();
        EnduroXmlDocument connectDoc=client.identio.http.doPost(client.loginToken,"identio/connect",doc);

        if (!connectDoc.statusSuccessful(EnduroXmlDocument.identioNs)) {
            String msg=connectDoc.statusMsg(EnduroXmlDocument.identioNs);
            // Only the exact kStatusTokenExpired text marks expiry and allows the retry in
            // connect. Any other failure becomes a plain EnduroException.
            if (msg.equals(IdentioConstants.kStatusTokenExpired))
                throw new EnduroExpiredException(msg);
            throw new EnduroException(msg);
        }

        token=connectDoc.token(EnduroXmlDocument.identioNs);
        saveToken();
    }


    /**
     * Create connect document XML so the server knows this
     * user is allowed or denied entry.
     *
     * @return
     */
    EnduroXmlDocument connectXmlDoc() throws Exception {
        DocumentBuilderFactory docFactory=EnduroXmlDocument.getDocumentBuilderFactory();
        DocumentBuilder        docBuilder=docFactory.newDocumentBuilder();
        Document doc=docBuilder.newDocument();
        Element  root=doc.createElementNS(EnduroXmlDocument.identioNs,"Connect");
        doc.appendChild(root);
        Element eleResource=doc.createElementNS(EnduroXmlDocument.identioNs,"Resource");
        eleResource.setTextContent(resource);
        root.appendChild(eleResource);
        return new EnduroXmlDocument(doc);
    }
}
