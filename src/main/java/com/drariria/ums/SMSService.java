package com.drariria.ums;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Client of the SMS gateway used by UMSService: every call posts the enterprise code, user and
 * password with its own fields to the configured URL and reads a JSON answer.
 */
public class SMSService {
	/**
	 * The credentials are fixed per instance. Each URL must be set before the call that uses it,
	 * because post passes it on as given.
	 */
	private final String ecode, user, password;
	private String sendURL, replyURL, statusURL, replyConfirmURL;

	private SMSService(String ecode, String user, String password) {
		this.ecode = ecode;
		this.user = user;
		this.password = password;
	}

	public static SMSService getInstance(String ecode, String user, String password) {
		return new SMSService(ecode, user, password);
	}

	public void setSendURL(String sendURL) {
		this.sendURL = sendURL;
	}

	public void setReplyURL(String replyURL) {
		this.replyURL = replyURL;
	}

	public void setStatusURL(String statusURL) {
		this.statusURL = statusURL;
	}

	public void setReplyConfirmURL(String replyConfirmURL) {
		this.replyConfirmURL = replyConfirmURL;
	}

	/**
	 * Sends content to the mobile numbers in mdn (comma separated); true when the gateway answers
	 * with result 0.
	 */
	public boolean send(String mdn, String extCode, String content) throws Exception {
		JSONObject r = post(sendURL, "mdn", mdn, "ext_code", extCode, "content", content);
		// A missing result counts as -1, so only an explicit 0 means success.
		return r.optInt("result", -1) == 0;
	}

	/**
	 * The replies not yet confirmed, as {"replys":[{id, mdn, content, reply_time}, ...]}.
	 */
	public JSONObject getReply() throws Exception {
		return post(replyURL);
	}

	public JSONObject getReplyConfirm(String id) throws Exception {
		return post(replyConfirmURL, "id", id);
	}

	/**
	 * fields are name/value pairs in order, and an unpaired last name is ignored. The three
	 * credentials always come first in the form.
	 */
	private JSONObject post(String url, String... fields) throws Exception {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("ecode", ecode));
		form.add(new BasicNameValuePair("user", user));
		form.add(new BasicNameValuePair("password", password));
		for (int i = 0; i + 1 < fields.length; i += 2)
			form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		HttpPost post = new HttpPost(url);
		// Form values are URL-encoded as UTF-8.
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		// A new client is created and closed on every call. The answer body must be a JSON object,
		// or the JSONObject constructor throws.
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			return new JSONObject(EntityUtils.toString(client.execute(post).getEntity(), "UTF-8"));
		} finally {
			client.close();
		}
	}
}
