/*
 * Releases a local git working tree under a version number that an HTTP server supplies. main
 * reads command-line options and a properties file, posts register and active codes to the
 * configured URL, and takes "version" from the JSON reply. Only then does it stage all changes,
 * commit, report the working-tree status, push, tag the new commit with that version, and push
 * again. The tag must come after the commit so that it names the new HEAD. The last helpers check
 * push results, attach credentials to transport commands and turn absolute paths into
 * slash-separated relative ones.
 */
package com.tallelio.maintenance.git;

import com.drariria.CmdLineParser;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.tools.ant.BuildException;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TagCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.IndexDiff;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.FileTreeIterator;

public class GitRelease {
	/**
	 * The message for failure of push command
	 */
	private static final String PUSH_FAILED_MESSAGE = "Push failed.";
	private static final String MESSAGE_UPTODATE_FAILED = "IO Error when checking repository status";
	private static final String MESSAGE_UPTODATE_SUCCESS = "程序文件更新验证成功!";
	/**
	 * The single %s receives the multi-line list of changed, added, modified, missing, removed and
	 * untracked paths built in gitUpTodate.
	 */
	private static final String STATUS_NOT_CLEAN_TEMPLATE = "Status is not clean:'%s'";
	private static final String MESSAGE_TAG_CREATE_FAILED = "Could not create tag %s";
	/**
	 * Applied only when gitTag is given a null message; main passes an empty string, which is kept
	 * as it is.
	 */
	private static final String TAG_MESSAGE_TEMPLATE = "Creating tag '%s'";

	/**
	 * A bad option ends the run with no output, because the OptionException catch below is empty.
	 * A missing or unreadable config file raises an exception out of main, because only
	 * OptionException is caught here.
	 */
	public static void main(String[] args) throws Exception {
		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option userOpt = parser.addStringOption('u', "user");
		CmdLineParser.Option passwdOpt = parser.addStringOption('p', "passwd");
		CmdLineParser.Option dirOpt = parser.addStringOption('d', "dir");
		CmdLineParser.Option nameOpt = parser.addStringOption('n', "name");
		CmdLineParser.Option propOpt = parser.addStringOption('c', "config");
		// Has no short form, unlike the other options.
		CmdLineParser.Option emailOpt = parser.addStringOption("email");

		Properties prop = new Properties();
		InputStream input = null;

		try {
			parser.parse(args);
			String user = (String) parser.getOptionValue(userOpt);
			String passwd = (String) parser.getOptionValue(passwdOpt);
			String dir = (String) parser.getOptionValue(dirOpt);
			String name = (String) parser.getOptionValue(nameOpt);
			String email = (String) parser.getOptionValue(emailOpt);
			String propFile = (String) parser.getOptionValue(propOpt);

			input = new FileInputStream(propFile);
			prop.load(input);
			String url = prop.getProperty("url");
			String registerCode = prop.getProperty("registerCode");
			String activeCode = prop.getProperty("activeCode");
			HttpClient httpclient = new HttpClient();
			PostMethod method = new PostMethod(url);
			// Stays empty unless the server reports success, and every failure path returns before
			// the git steps use it.
			String version = "";
			try {
				method.addParameter("registerCode", registerCode);
				method.addParameter("type", "getVersion");
				method.addParameter("activeCode", activeCode);
				// executeMethod sends the three parameters as a form POST and blocks until the
				// status line arrives.
				int statusCode = httpclient.executeMethod(method);
				// A non-200 reply ends the run before any git step, as do a thrown HttpException
				// or IOException.
				if (statusCode != HttpStatus.SC_OK) {
					System.out.println("不能连接示例系统认证服务器,请与示例软件开发商联系!\n");
					return;
				}
				// 读取内容
				String body = method.getResponseBodyAsString();
				System.out.println(body);
				// The body must parse as a JSON object holding a "success" string; a missing key
				// makes getString throw, and that exception is not caught here.
				JSONObject resultJSON = new JSONObject(body);
				// The server answers with success as the string "true". Any other value prints
				// the message and stops before the git steps.
				if (resultJSON.getString("success").equals("true")) {
					version = resultJSON.getString("version");
				} else {
					System.out.println(resultJSON.get("message").toString());
					return;
				}
			} catch (HttpException e) {
				System.out
						.println("不能连接示例系统认证服务器,请与示例软件开发商联系!");
				e.printStackTrace();
				return;
			} catch (IOException e) {
				System.out
						.println("不能连接示例系统认证服务器,请与示例软件开发商联系!");
				return;
			} finally {
				// Runs on every exit from the try, including the early returns, so the connection
				// is always released.
				method.releaseConnection();
			}

			File directory = new File(dir);
			try {
				// 打开Repository
				Repository repository = new RepositoryBuilder().readEnvironment()
						.findGitDir(directory).build();
				Git git = new Git(repository);
				// Without both a user and a password none of the git steps run and main ends
				// quietly.
				if (user != null && passwd != null) {
					UsernamePasswordCredentialsProvider credentials = new UsernamePasswordCredentialsProvider(
							user, passwd);
					// The same identity serves as author, committer and tagger.
					PersonIdent identy = new PersonIdent(name, email);
					// 加入执行加入程序变更文件到Git
					addAll(repository, git, directory);
					// 提交
					gitCommit(repository, git, "", identy);
					// 验证更新是否成功
					gitUpTodate(repository, git);
					// 推送
					gitPush(repository, git, credentials);
					// 标注一个新的版本号
					gitTag(repository, git, version, "", identy);
					// 再次推送
					gitPush(repository, git, credentials);
				}
			} catch (Exception e) {
				e.printStackTrace();
				usage();
			}

		} catch (CmdLineParser.OptionException e) {
		}

	}

	/**
	 * Rebases local commits onto the fetched branch instead of merging. Failures are printed and
	 * swallowed, so callers cannot tell success from failure.
	 */
	public static void gitPull(Repository repo, Git git,
			UsernamePasswordCredentialsProvider credentials) {
		try {
			PullCommand cmd = git.pull();
			cmd.setRebase(true);
			setupCredentials(cmd, credentials);
			cmd.call();
			System.out.println("拉取成功!");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Credentials are attached to the static clone command before it runs; any failure is printed
	 * and swallowed.
	 */
	public static void gitClone(Repository repo, Git git,
			UsernamePasswordCredentialsProvider credentials) {
		try {
			CloneCommand cmd = Git.cloneRepository();
			setupCredentials(cmd, credentials);
			cmd.call();
			System.out.println("克隆成功!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The pattern "." stages every file under the working-tree root. With setUpdate(false) new
	 * untracked files are added, but deleted files are not removed from the index by this call.
	 * Errors are printed, not rethrown.
	 */
	public static void addAll(Repository repo, Git git, File directory) {
		try {
			AddCommand addCommand = git.add().setUpdate(false);

			addCommand.addFilepattern(".");
			addCommand.call();
			System.out.println("程序文件加入成功!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setAll(true) also stages modifications and deletions of tracked files, as "git commit -a"
	 * does. Unlike the other helpers, a failure is rethrown as BuildException, which stops main
	 * before any push.
	 */
	public static void gitCommit(Repository repo, Git git, String message,
			PersonIdent identity) {
		// 提交
		try {
			CommitCommand cmd = git.commit();
			cmd.setMessage(message);
			cmd.setAll(true);
			cmd.setAmend(false).setAuthor(identity).setCommitter(identity);
			cmd.call();
			System.out.println("提交成功!");
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Compares HEAD, the index and the working tree to report the state left by the commit. A
	 * dirty tree is only printed and never stops the run; an IOException is printed as well.
	 */
	public static void gitUpTodate(Repository repo, Git git)  {
		FileTreeIterator workingTreeIterator = new FileTreeIterator(repo);
		try {
			IndexDiff diff = new IndexDiff(repo, Constants.HEAD,
					workingTreeIterator);
			diff.diff();
			Status status = new Status(diff);
			boolean treeClean = status.isClean();
			if (!treeClean) {
				StringBuilder msg = new StringBuilder();
				msg.append("The Git tree was modified.");
				msg.append("\n").append("Changed:").append(status.getChanged());
				msg.append("\n").append("Added:").append(status.getAdded());
				msg.append("\n").append("Modified:").append(status.getModified());
				msg.append("\n").append("Missing:").append(status.getMissing());
				msg.append("\n").append("Removed:").append(status.getRemoved());
				msg.append("\n").append("Untracked:").append(status.getUntracked());
						System.out.println(String.format(
						STATUS_NOT_CLEAN_TEMPLATE, msg.toString()));
			} else {
				System.out.println(MESSAGE_UPTODATE_SUCCESS);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}
	

	/**
	 * Tag name 1.2 with a null message gives "Creating tag '1.2'". An annotated tag is created on
	 * the current HEAD, and failures are printed, not rethrown.
	 */
	public static void gitTag(Repository repo, Git git, String name,
			String message, PersonIdent identity) {
		if (message == null) { // Create the default message
			message = String.format(TAG_MESSAGE_TEMPLATE, name);
		}
		try {
			TagCommand cmd = git.tag();
			cmd.setName(name).setTagger(identity).setMessage(message).call();
			System.out.println("版本标注成功");
		} catch (GitAPIException ex) {
			ex.printStackTrace();
		}
	}

	public static void gitPush(Repository repo, Git git,
			UsernamePasswordCredentialsProvider credentials) {
		try {
			// getBranch returns the short branch name, so branch master yields the refspec
			// master:master.
			String currentBranch = git.getRepository().getBranch();
			List<RefSpec> specs = Arrays.asList(new RefSpec(currentBranch + ":"
					+ currentBranch));
			boolean forcePush = false;
			// setPushAll adds every local branch alongside the explicit refspec, and setPushTags
			// below adds every tag. Because of this the second push in main carries the new tag.
			PushCommand pushCommand = git.push().setPushAll()
					.setRefSpecs(specs).setDryRun(false).setForce(forcePush);
			setupCredentials(pushCommand, credentials);
			pushCommand.setPushTags();
			// One PushResult is returned for each remote URI; the first failing ref update throws
			// and ends the loop.
			for (PushResult result : pushCommand.call()) {
				validateRemoteRefUpdates(PUSH_FAILED_MESSAGE, result.getRemoteUpdates());
			}

		} catch (BuildException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Validates if all remote ref updates were successful. If they were not,
	 * this method will throw an exception with the appropriate error message.
	 * 
	 * @param errorPrefix
	 *            - error message
	 * @param refUpdates
	 *            - list of <code>RemoteRefUpdate</code> to check
	 */
	public static void validateRemoteRefUpdates(String errorPrefix,
			Collection<RemoteRefUpdate> refUpdates) {
		// Any status outside the six listed, for example OK or UP_TO_DATE, passes. An empty
		// collection passes too.
		for (RemoteRefUpdate refUpdate : refUpdates) {
			RemoteRefUpdate.Status status = refUpdate.getStatus();
			if (status == RemoteRefUpdate.Status.REJECTED_NODELETE
					|| status == RemoteRefUpdate.Status.NON_EXISTING
					|| status == RemoteRefUpdate.Status.NOT_ATTEMPTED
					|| status == RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD
					|| status == RemoteRefUpdate.Status.REJECTED_OTHER_REASON
					|| status == RemoteRefUpdate.Status.REJECTED_REMOTE_CHANGED) {
				throw new BuildException(String.format("%s - Status '%s'",
						errorPrefix, status.name()));
			}
		}
	}

	/**
	 * Validates if all local ref updates were successful. If they were not,
	 * this method will throw an exception with the appropriate error message.
	 * 
	 * @param errorPrefix
	 *            - error message
	 * @param refUpdates
	 *            - list of <code>TrackingRefUpdate</code> to check
	 */
	public static void validateTrackingRefUpdates(String errorPrefix,
			Collection<TrackingRefUpdate> refUpdates) {
		// Result values outside the four listed, such as NEW, FAST_FORWARD or NO_CHANGE, count as
		// success.
		for (TrackingRefUpdate refUpdate : refUpdates) {
			RefUpdate.Result result = refUpdate.getResult();
			if (result == RefUpdate.Result.IO_FAILURE
					|| result == RefUpdate.Result.LOCK_FAILURE
					|| result == RefUpdate.Result.REJECTED
					|| result == RefUpdate.Result.REJECTED_CURRENT_BRANCH) {
				throw new BuildException(String.format("%s - Status '%s'",
						errorPrefix, result.name()));
			}
		}
	}

	/**
	 * Sets up the credentials for the
	 * <code>{@link org.eclipse.jgit.api.TransportCommand}</code>.
	 * 
	 * @param command
	 *            - Git command
	 */
	@SuppressWarnings("rawtypes")
	protected static void setupCredentials(GitCommand<?> command,
			UsernamePasswordCredentialsProvider credentials) {
		// Only transport commands such as push, pull and clone accept credentials; any other
		// command is left as it is.
		if (command instanceof TransportCommand) {
			TransportCommand cmd = (TransportCommand) command;
			cmd.setCredentialsProvider(credentials);
		}
	}

	/**
	 * 
	 * Translates a file path to use a prefix.
	 * <p>
	 * e.g.: baseDir = d:\a\b\c file = d:\a\b\c\d\some.file this method will
	 * return 'd/some.file'
	 * </p>
	 * 
	 * @param file
	 *            - full path to the file
	 * @param prefix
	 *            - prefix
	 * @return the path relative to the prefix, using '/' as separator
	 */
	protected static String translateFilePathUsingPrefix(String file,
			String prefix) throws IOException {
		// The prefix must equal the start of the canonical path, and a separator must follow it.
		// For prefix /a/b and file /a/b/c/x.txt the substring begins at index 5 and gives c/x.txt.
		// A canonical path shorter than the prefix plus one character throws
		// StringIndexOutOfBoundsException.
		if (file.equals(prefix)) {
			return ".";
		}

		String result = new File(file).getCanonicalPath().substring(
				prefix.length() + 1);
		// On platforms whose separator is a backslash the result is converted so it always uses
		// forward slashes.
		if (File.separatorChar != '/')
			result = result.replace(File.separatorChar, '/');
		return result;
	}

	/**
	 * Printed only after a git step in main fails, never after an option or server error.
	 */
	private static void usage() {
		System.out
				.println("\nUsage: java com.tallelio.maintenance.git.GitRelease  [options] [input file]\n\n"
						+ "选项 \n"
						+ "  -h, --help              显示帮助信息\n"
						+ "  -u --user               指定GIT服务的用户名\n"
						+ "  -p --passwd             设定GIT服务的口令\n"
						+ "  -d --dir \t\t\t\t GIT库的目录位置\n"
						+ "  -n, --name              显示在Git的用户名称\n"
						+ "  -c, --config            配置文件名称\n"
						+ "  --email               \t GIT用户名称.\n\n");
	}

}
