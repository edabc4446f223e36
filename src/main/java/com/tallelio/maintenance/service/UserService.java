/*
 * Reads and creates user accounts through the service's admin endpoints, authorizing with a
 * manager token. getUser fetches admin/users/{name} and expects 200, and createUser posts the
 * option object to admin/users and expects 201. Any other status is turned into the exception from
 * ServiceException.buildFromResponse.
 */
package com.tallelio.maintenance.service;

import com.tallelio.maintenance.model.CreateUserOption;
import com.tallelio.maintenance.model.Token;
import com.tallelio.maintenance.model.User;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import javax.ws.rs.core.MediaType;

/**
 * Describe: 用户服务接口
 */
public class UserService {

    //用户应用服务地址
    private String baseUrl;

    //服务管理者token
    private final Token token;

    /**
     * The token may be null for getUser, which then sends no Authorization header. createUser
     * calls getSha1 on the token unconditionally, so it requires a non-null one.
     */
    public UserService(String baseUrl, Token token) {
        this.baseUrl = baseUrl;
        this.token = token;
    }

    /**
     * 获取用户
     * @param user 用户名
     * @return 用户信息
     */
    public User getUser(String user) {
        // 创建客户端
        Client client = Client.create();

        // 创建目标服务
        WebResource webResource = client.resource(baseUrl + "admin/users/" + user);

        // 查询
        WebResource.Builder builder = webResource.accept(MediaType.APPLICATION_JSON_TYPE);
        // Without a token the request goes out with no Authorization header, and the service's
        // response decides the outcome.
        if (token != null) {
            builder = builder.header("Authorization", "token " + token.getSha1());
        }
        ClientResponse response = builder.get(ClientResponse.class);

        // 检查响应状态
        if (response.getStatus() != 200) {
            throw ServiceException.buildFromResponse(response);
        }

        // 获取用户
        return response.getEntity(User.class);
    }

    /**
     * 创建用户
     *
     * @param userOption 用户参数
     * @return 用户模型
     */
    public User createUser(CreateUserOption userOption) {
        // 创建客户端
        Client client = Client.create();

        // 创建目标服务
        WebResource webResource = client.resource(baseUrl + "admin/users");

        // 创建用户
        WebResource.Builder builder = webResource.accept(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "token " + token.getSha1())
                .entity(userOption, MediaType.APPLICATION_JSON_TYPE);
        ClientResponse response = builder.post(ClientResponse.class);

        // 检查响应状态
        if (response.getStatus() != 201) {
            throw ServiceException.buildFromResponse(response);
        }

        // 获取用户
        return response.getEntity(User.class);
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserService{");
        // The token object itself is appended, so the output depends on Token's own toString.
        sb.append("token=").append(token);
        sb.append('}');
        return sb.toString();
    }
}
