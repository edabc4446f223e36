/*
 * Creates and lists access tokens for a user against the service, authenticating with HTTP Basic
 * credentials built from the username and password rather than with a token. Both requests go to
 * users/{username}/tokens under the base URL. A POST carrying a Token with only its name set
 * creates a token and expects 201, while a GET lists the tokens and expects 200. Any other status
 * becomes the exception from ServiceException.buildFromResponse. The encode and decode helpers are
 * plain UTF-8 Base64 conversions, and encode is also what produces the Basic credential.
 */
package com.tallelio.maintenance.service;

import com.tallelio.maintenance.model.Token;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import javax.ws.rs.core.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Describe: 用户应用服务接口
 */
public class UserAppService {

    //用户应用服务地址
    private String baseUrl;

    /**
     * As in the other services, baseUrl must end with a slash, because the path is appended to it
     * directly.
     */
    public UserAppService(String baseUrl) {
        this.baseUrl = baseUrl;
    }


    /**
     * 创建用户应用的token
     *
     * @param username 用户名
     * @param password 密码
     * @param name     应用名称
     */
    public Token createToken(String username, String password, String name) {
        //创建客户端
        Client client = Client.create();

        //创建目标服务
        String serviceUrl = baseUrl + "users/" + username + "/tokens";
        WebResource webResource = client.resource(serviceUrl);

        //客户端用户名+密码构建http basic认证头
        String base64 = buildAuthParam(username, password);

        //创建用户应用
        WebResource.Builder builder = webResource.accept("application/json")
                .header("Authorization", "Basic " + base64)
                .entity(new Token().setName(name), MediaType.APPLICATION_JSON_TYPE);
        // Only 201 is accepted below. The Token returned is the one the service generated, not the
        // request object that only carried the name.
        ClientResponse response = builder.post(ClientResponse.class);

        //检查响应状态
        if (response.getStatus() != 201) {
            throw ServiceException.buildFromResponse(response);
        }

        //获取代码仓库服务生成的token
        return response.getEntity(Token.class);
    }


    /**
     * 获取代码仓库服务管理的所有用户应用的token
     *
     * @param username 用户名
     * @param password 密码
     * @return token列表
     */
    public List<Token> getTokens(String username, String password) {
        //创建客户端
        Client client = Client.create();

        //创建目标服务
        String serviceUrl = baseUrl + "users/" + username + "/tokens";
        WebResource webResource = client.resource(serviceUrl);

        //客户端用户名+密码构建http basic认证头
        String base64 = buildAuthParam(username, password);

        //查询用户应用
        WebResource.Builder builder = webResource.accept("application/json")
                .header("Authorization", "Basic " + base64);
        ClientResponse response = builder.get(ClientResponse.class);

        //检查响应状态
        if (response.getStatus() != 200) {
            throw ServiceException.buildFromResponse(response);
        }

        //获取代码仓库服务生成的token
        return response.getEntity(new GenericType<List<Token>>() {
        });
    }

    /**
     * 构建http basic验证
     *
     * @param username 用户名
     * @param password 密码
     * @return 凭证
     */
    private String buildAuthParam(String username, String password) {
        //客户端用户名+密码
        String auth = username + ":" + password;

        //构建http basic
        return encode(auth);
    }

    /**
     * 解码base64模式加密的字符串
     *
     * @param text 要解码的文本
     * @return 解码后的字符串
     */
    public String decode(String text) {
        // Reverses encode: decode(encode(s)) gives back s for any string, since both sides use
        // UTF-8.
        byte[] base64Bytes = Base64.decodeBase64(text);
        return StringUtils.newStringUtf8(base64Bytes);
    }

    /**
     * 采用base64加密字符串
     *
     * @param text 要加密的字符串
     * @return 加密后的字符串
     */
    public String encode(String text) {
        // The text is turned into UTF-8 bytes before encoding, so non-ASCII usernames and
        // passwords survive in the Basic header.
        byte[] bytes = StringUtils.getBytesUtf8(text);
        return Base64.encodeBase64String(bytes);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserAppService{");
        sb.append("baseUrl='").append(baseUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
