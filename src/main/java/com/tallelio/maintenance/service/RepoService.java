/*
 * Wraps a repository hosting service's HTTP API for listing, reading, creating and forking
 * repositories and for adding collaborators, on behalf of the user whose token is given at
 * construction. Each call builds a fresh Jersey client and sends JSON with an "Authorization:
 * token <sha1>" header. It compares the status against the single code it expects, 200 for reads
 * and 201 for creates, and otherwise throws the exception built by
 * ServiceException.buildFromResponse. On success the JSON body is mapped to model objects. The
 * base URL and token are shared by all calls and are not reassigned after construction.
 */
package com.tallelio.maintenance.service;

import com.tallelio.maintenance.model.CollaboratorOption;
import com.tallelio.maintenance.model.CreateForkOptions;
import com.tallelio.maintenance.model.CreateRepositoryOptions;
import com.tallelio.maintenance.model.Repository;
import com.tallelio.maintenance.model.Token;
import com.tallelio.maintenance.model.User;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;

import java.util.List;

import javax.ws.rs.core.MediaType;

/**
 * Describe: 仓库服务接口
 */
public class RepoService {

    //仓库服务地址
    private String baseUrl;

    //发起请求的用户应用的token
    private Token token;

    /**
     * Paths are appended straight onto baseUrl with no separator, so it must end with a slash: a
     * base of ".../api/v1/" gives ".../api/v1/admin/users/repos". The token must be non-null,
     * because every request calls getSha1 on it.
     */
    public RepoService(String baseUrl, Token token) {
        this.baseUrl = baseUrl;
        this.token = token;
    }

    /**
     * 列出用户所有仓库
     *
     * @return 仓库列表
     */
    public List<Repository> listUserRepositories() {
        //创建客户端
        Client client = Client.create();

        //创建目标服务
        WebResource webResource = client.resource(baseUrl + "admin/users/repos");

        //查询
        ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "token " + token.getSha1()).get(ClientResponse.class);

        //检查响应状态
        if (response.getStatus() != 200) {
            // Any status other than 200 is treated as failure, including other 2xx codes.
            throw ServiceException.buildFromResponse(response);
        }

        //获取数据
        return response.getEntity(new GenericType<List<Repository>>() {
        });
    }

    /**
     * 获取仓库
     *
     * @param username 用户名
     * @param reponame 仓库名
     * @return 仓库模型
     */
    public Repository getRepository(String username, String reponame) {
        //创建客户端
        Client client = Client.create();

        //创建目标服务
        String serviceUrl = "repos/" + username + "/" + reponame;
        // The username and repository name are concatenated without encoding, so each must already
        // be a valid path segment.
        WebResource webResource = client.resource(baseUrl + serviceUrl);

        //查询
        ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "token " + token.getSha1()).get(ClientResponse.class);

        //检查响应状态
        if (response.getStatus() != 200) {
            throw ServiceException.buildFromResponse(response);
        }

        //获取仓库
        return response.getEntity(Repository.class);
    }

    /**
     * 以个人用户名义创建仓库
     *
     * @param createRepositoryOptions 选项
     * @param username                仓库所有者
     * @return 仓库模型
     */
    public Repository createRepository(CreateRepositoryOptions createRepositoryOptions, String username) {
        // 创建客户端
        Client client = Client.create();

        // 创建目标服务
        WebResource webResource = client.resource(baseUrl + "user/repos");

        // 创建仓库
        ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "token " + token.getSha1())
                .entity(createRepositoryOptions, MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class);

        // 检查响应状态
        if (response.getStatus() != 201) {
            // Creation only counts as successful on 201 Created, so even a 200 raises an exception
            // here.
            throw ServiceException.buildFromResponse(response);
        }

        // 获取仓库
        return response.getEntity(Repository.class);
    }

    /**
     * 以组织用户名义创建仓库
     *
     * @param organisation 组织
     */
    public Repository createOrgRepository(String organisation, CreateRepositoryOptions createRepositoryOptions) {
        // 创建客户端
        Client client = Client.create();

        // 创建目标服务
        WebResource webResource = client.resource(baseUrl + "org/" + organisation + "/repos");

        // 创建仓库
        ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "token " + token.getSha1())
                .entity(createRepositoryOptions, MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class);

        // 检查响应状态
        if (response.getStatus() != 201) {
            throw ServiceException.buildFromResponse(response);
        }

        // 获取仓库
        return response.getEntity(Repository.class);
    }

    /**
     * 复刻仓库
     *
     * @param owner             复刻仓库拥有者
     * @param repository        被复刻的仓库
     * @param createForkOptions 复刻选项
     * @return 复刻后的仓库
     */
    public Repository forkRepository(User owner, Repository repository, CreateForkOptions createForkOptions) {
        String ownerName = owner.getUsername();
        // Takes the text after the first slash of the full name, so "team/demo" gives "demo". With
        // no slash, indexOf returns -1, the start index becomes 0 and the whole name is kept.
        String repositoryName = repository.getFullName().substring(repository.getFullName().indexOf('/') + 1);
        // The fork request goes to repos/{ownerName}/{repositoryName}/forks, built from the
        // owner's username and that short name.
        return forkRepository(ownerName, repositoryName, createForkOptions);
    }

    /**
     * 复刻仓库
     *
     * @param ownerName          复刻仓库拥有者
     * @param repositoryName     复刻仓库全名
     * @param createForkOptions 复刻选项
     * @return 复刻后的仓库
     */
    public Repository forkRepository(String ownerName, String repositoryName, CreateForkOptions createForkOptions) {
        //创建客户端
        Client client = Client.create();

        //创建目标服务
        WebResource webResource = client.resource(baseUrl + "repos/" + ownerName + "/" + repositoryName + "/forks");

        //复刻仓库
        ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "token " + token.getSha1())
                .entity(createForkOptions, MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class);

        //检查响应状态
        if (response.getStatus() != 201) {
            throw ServiceException.buildFromResponse(response);
        }

        //获取仓库复刻结果
        return response.getEntity(Repository.class);
    }

    /**
     * Returns nothing, so success is signalled only by not throwing when the status is 201.
     */
    public void addCollaborator(String ownerName, String repositoryName, CollaboratorOption collaboratorOption) {
        //创建客户端
        Client client = Client.create();

        //创建目标服务
        WebResource webResource = client.resource(baseUrl + "repos/" + ownerName + "/" + repositoryName + "/collaboration");

        //添加协作者
        ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "token " + token.getSha1())
                .entity(collaboratorOption, MediaType.APPLICATION_JSON_TYPE)
                .post(ClientResponse.class);

        //检查响应状态
        if (response.getStatus() != 201) {
            throw ServiceException.buildFromResponse(response);
        }
    }


    @Override
    public String toString() {
        // Only the base URL is printed; the token is left out of the text.
        final StringBuilder sb = new StringBuilder("RepoService{");
        sb.append("baseUrl='").append(baseUrl).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
