/*
 * Logs a user in to the Identio server in two steps, each cached in a field and in shared
 * preferences under keys scoped by account, app and username. prepare gets a client token by
 * posting a Client document, and authorize then gets a login token by posting an Authorize
 * document with that client token. authorize always calls prepare first, so calling authorize
 * alone is enough. authorizeAsync runs authorize on Identio's executor and reports to the listener
 * from onPostExecute. The clear methods drop a token from memory and storage, so the next call
 * asks the server again.
 */
package com.welvomex.identio;

import android.os.AsyncTask;

import com.welvomex.endurosync.EnduroException;
import com.welvomex.endurosync.EnduroXmlDocument;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IdentioClient
{
    public Identio           identio;
    public IdentioParameters parms;
    /**
     * Filled by prepare from storage or from the server, and sent as the token on the authorize
     * post.
     */
    String clientToken;
    /**
     * Filled by authorize; IdentioResource sends it when it posts to identio/connect.
     */
    String loginToken;

    IdentioId deviceId;
    IdentioId loginId;

    /**
     *
     * @param identio
     * @param parms
     */
    public IdentioClient(Identio identio, IdentioParameters parms)
    {
        this.parms=parms;
        this.identio=identio;
        // Both ids share account, app and username and differ only in LoginType.
        this.loginId=new IdentioId(parms.account,parms.app,parms.username, IdentioId.LoginType.Native);
        this.deviceId=new IdentioId(parms.account,parms.app,parms.username,IdentioId.LoginType.Device);
    }


    /**
     * Keys are scoped by account, app and username. Account "a1", app "p1" and username "u1" with
     * "loginToken" give "a1/p1/u1/loginToken", so each client keeps its own stored tokens.
     */
    String getTokenKey(String token)
    {
        return parms.account+"/"+parms.app+"/"+parms.username+"/"+token;
    }

    /**
     * Prepare prepares the client so that the login token can be obtained.
     */
    public void prepare() throws Exception {
        // The in-memory value is checked first so that storage is read only when no token is held.
        if (clientToken==null)
            clientToken = getClientToken();

        // Still null means nothing is stored (or there is no dataContext), so one is requested;
        // the empty token is sent because no client token exists yet.
        if (clientToken==null) {
            EnduroXmlDocument doc = clientXmlDoc();
            EnduroXmlDocument clientDoc = identio.http.doPost("", "identio/client", doc);

            // On any status other than Success, the server's StatusMsg is thrown and clientToken
            // stays null, so the next prepare tries again.
            if (!clientDoc.statusSuccessful(EnduroXmlDocument.identioNs)) {
                String msg=clientDoc.statusMsg(EnduroXmlDocument.identioNs);
                throw new EnduroException(msg);
            }

            // The field is set before saveClientToken because that method stores the field's
            // value.
            clientToken = clientDoc.token(EnduroXmlDocument.identioNs);
            saveClientToken();
        }
    }


    /**
     * Construct client XML document so the server knows this
     * client which is allowed or denied entry.
     *
     * @return
     */
    EnduroXmlDocument clientXmlDoc() throws Exception
    {
        DocumentBuilderFactory docFactory=EnduroXmlDocument.getDocumentBuilderFactory();
        DocumentBuilder        docBuilder=docFactory.newDocumentBuilder();
        Document doc=docBuilder.newDocument();
        // Every child element is created in the same identioNs namespace as the root, and the
        // calls below fix their order.
        Element  root=doc.createElementNS(EnduroXmlDocument.identioNs,"Client");

        doc.appendChild(root);
        createElement(doc,root, "Account", parms.account);
        createElement(doc,root, "App", parms.app);
        createElement(doc,root, "Username", parms.username);
        // The client document always declares a Native login, whatever LoginType the caller has in
        // mind.
        createElement(doc,root, "LoginType", IdentioId.LoginType.Native.toString());
        createElement(doc,root, "Phrase", parms.passphrase);
        createElement(doc,root, "Method", "app");
        createElement(doc,root, "Subscription", parms.subscription);

        return new EnduroXmlDocument(doc);
    }


    /**
     * Create XML Element string context in provided document
     *
     * @param doc
     * @param root
     * @param name
     * @param text
     * @return
     */
    Element createElement(Document doc, Element root, String name, String text)
    {
        // The element is appended after any existing children, so the order of calls gives the
        // order of the elements.
        Element ele = doc.createElementNS(EnduroXmlDocument.identioNs,name);
        ele.setTextContent(text);
        root.appendChild(ele);
        return ele;
    }


    public String getLoginToken()
    {
        // Gives null when nothing is stored under the key or when IdentioConstants has no
        // dataContext.
        return IdentioConstants.getStringPref(getTokenKey("loginToken"));
    }


    public void saveLoginToken()
    {
        IdentioConstants.saveStringPref(getTokenKey("loginToken"),loginToken);
    }


    public void clearLoginToken()
    {
        // The field and the stored value are both cleared, so the next authorize posts again;
        // IdentioResource calls this when a connect reports an expired token.
        loginToken=null;
        IdentioConstants.clearPref(getTokenKey("loginToken"));
    }


    public String getClientToken()
    {
        return IdentioConstants.getStringPref(getTokenKey("clientToken"));
    }


    public void saveClientToken()
    {
        IdentioConstants.saveStringPref(getTokenKey("clientToken"),clientToken);
    }


    public void clearClientToken()
    {
        clientToken=null;
        IdentioConstants.clearPref(getTokenKey("clientToken"));
    }


    /**
     * Asynchronously Authorize and obtain login token
     */
    public void authorizeAsync(final IIdentioAsync<IdentioClient> async)
    {
        AsyncTask<Object,Void,IdentioClient> task=new AsyncTask<Object,Void,IdentioClient>()
        {
            // This field is filled in doInBackground from objs[1], which is the listener passed to
            // authorizeAsync.
            IIdentioAsync<IdentioClient> async;
            IdentioException                ex;

            @Override
            protected IdentioClient doInBackground(Object...objs) {
                // objs[0] is this client, and it is returned as the result, so a non-null result
                // means that authorize succeeded.
                IdentioClient client=(IdentioClient)objs[0];
                async=(IIdentioAsync<IdentioClient>)objs[1];

                try {
                    authorize();
                    return client;
                } catch(Exception ex) {
                    // Any failure is wrapped, and null is returned so that onPostExecute takes the
                    // failed path.
                    this.ex=new IdentioException(ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(IdentioClient result)
            {
                // onPostExecute runs on the main thread, so the listener is called there rather
                // than on the executor thread.
                if (result==null) this.async.failed(ex);
                else this.async.success(result);
            }
        };

        // Identio's single-thread executor runs this task after any tasks already queued on it.
        task.executeOnExecutor(identio.executor,new Object[]{ this,async});
    }


    /**
     * Authorize obtains the login token to the Identio server and prepares
     * the client is needing to be prepared
     */
    public void authorize() throws Exception
    {
        // prepare must run first so that clientToken is set before it is used as the token on the
        // authorize post.
        prepare();

        if (loginToken==null)
            loginToken=getLoginToken();

        // A server round trip happens only when no login token is held in memory or in storage.
        if (loginToken==null) {
            EnduroXmlDocument  doc = authorizeXmlDoc();
            EnduroXmlDocument  resultDoc = identio.http.doPost(clientToken, "identio/authorize", doc);

            if (!resultDoc.statusSuccessful(EnduroXmlDocument.identioNs)) {
                String msg=resultDoc.statusMsg(EnduroXmlDocument.identioNs);
                throw new EnduroException(msg);
            }

            // As in prepare, the token is set before it is saved because saveLoginToken writes the
            // field.
            loginToken=resultDoc.token(EnduroXmlDocument.identioNs);
            saveLoginToken();
        }
    }


    /**
     * Create authorize document XML so the server knows this
     * user is allowed or denied entry.
     *
     * @return
     */
    EnduroXmlDocument authorizeXmlDoc() throws Exception {
        DocumentBuilderFactory docFactory=EnduroXmlDocument.getDocumentBuilderFactory();
        DocumentBuilder        docBuilder=docFactory.newDocumentBuilder();
        Document doc=docBuilder.newDocument();
        Element  root=doc.createElementNS(EnduroXmlDocument.identioNs,"Authorize");

        doc.appendChild(root);
        createElement(doc,root, "Account", parms.account);
        createElement(doc,root, "App", parms.app);
        createElement(doc,root, "Username", parms.username);
        createElement(doc,root, "LoginType", IdentioId.LoginType.Native.toString());
        // The user's password goes into this document, whereas the client document carries the
        // passphrase.
        createElement(doc,root, "Password", parms.password);

        return new EnduroXmlDocument(doc);
    }
}
