/*
 * Builds a platform update package from a Git repository and uploads it. main first POSTs
 * registration and activation codes from a properties file to a remote service, which answers with
 * two tag names; the diff between the commits those tags name decides what goes into a dated zip.
 * addSQLUpdate adds newly added files under sql paths, while addFileUpdate writes an Ant BUILD.XML
 * that deletes removed paths and copies changed ones, then adds those changed files under ANT/;
 * both read file contents through retrieveFileFromCommit and writeFile. The tag helpers resolve a
 * tag by substring match on ref names. After the zip is closed, three lines are read from standard
 * input and sent with the zip as a multipart upload.
 */
package com.tallelio.maintenance.git;

import com.drariria.CmdLineParser;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.joda.time.DateTime;

public class GitArtchive {
	@SuppressWarnings("null")
	public static void main(String[] args) throws Exception {
		
		// The three string options name a directory inside the repository, the properties file and
		// the folder the zip is written to.
		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option dirOpt = parser.addStringOption("dir");
		CmdLineParser.Option propOpt = parser.addStringOption('c', "config");
		CmdLineParser.Option exportOpt = parser.addStringOption("export");
		Properties prop = new Properties();
		InputStream input = null;
		System.out.println("生成平台更新包");
		try {
			parser.parse(args);
			String export = (String) parser.getOptionValue(exportOpt);
			String dir = (String) parser.getOptionValue(dirOpt);
			String propFile = (String) parser.getOptionValue(propOpt);
			// load a properties file
			input = new FileInputStream(propFile);
			prop.load(input);
			// The properties file must supply url, registerCode, activeCode and uploadUrl;
			// getProperty returns null for any missing key.
			String url = prop.getProperty("url");
			String registerCode = prop.getProperty("registerCode");
			String activeCode = prop.getProperty("activeCode");
			String uploadUrl = prop.getProperty("uploadUrl");

			HttpClient httpclient = new HttpClient();
			PostMethod method = new PostMethod(url);
			String version = "";
			String newVersion = "";
			try {
				// The request is a form POST with type getPatch; the reply names the old tag
				// (version) and the new tag (newVersion) whose diff becomes the patch.
				method.addParameter("registerCode", registerCode);
				method.addParameter("type", "getPatch");
				method.addParameter("activeCode", activeCode);

				int statusCode = httpclient.executeMethod(method);
				// Any status other than 200 ends the run before a zip is created.
				if (statusCode != HttpStatus.SC_OK) {
					System.out.println("不能连接甲乙系统认证服务器,请与甲乙软件公司联系!\n");
					return;
				}
				String body = method.getResponseBodyAsString();
				JSONObject resultJSON = new JSONObject(body);
				// The server is expected to return "success" as a string. A failure prints
				// the message and stops.
				if (resultJSON.getString("success").equals("true")) {
					version = (String) resultJSON.getString("version");
					newVersion = (String) resultJSON.getString("newVersion");
				} else {
					System.out.println(resultJSON.get("message").toString());
					return;
				}
			} catch (HttpException e) {
				System.out.println("不能连接甲乙系统认证服务器,请与甲乙软件公司联系!");
				e.printStackTrace();
				return;
			} catch (IOException e) {
				System.out.println("不能连接甲乙系统认证服务器,请与甲乙软件公司联系!");
				return;
			} finally {
				// Runs on every exit from the block, including the early returns, so the
				// connection is always released.
				method.releaseConnection();

			}
			// 根据时间定位
			DateTime nowTime = new DateTime();
			// The name is patch plus year, month and day without zero padding, so month 1 day 12
			// and month 11 day 2 both give the digits 112 after the year.
			File patchFile = new File(export + "/patch" + nowTime.getYear()
					+ nowTime.getMonthOfYear() + nowTime.getDayOfMonth()
					+ ".zip");
			File Directory = new File(dir);
			try {
				// A package built earlier the same day is replaced.
				if (patchFile.exists()) {
					patchFile.delete();
				}
				FileOutputStream out = new FileOutputStream(patchFile);
				ZipOutputStream zipOut = new ZipOutputStream(out);
				// Directory entries go in as IMPORT/, UPDATE/, sql/, ANT/; each putNextEntry
				// closes the entry before it.
				zipOut.putNextEntry(new ZipEntry("IMPORT/"));
				zipOut.putNextEntry(new ZipEntry("UPDATE/"));
				RepositoryBuilder builder = new RepositoryBuilder()
						.readEnvironment();
				// findGitDir looks for the .git directory starting at dir and moving up through
				// its parents, so dir may be any folder inside the working tree.
				Repository repository = builder.findGitDir(Directory).build();
				Git git = new Git(repository);
				zipOut.putNextEntry(new ZipEntry("sql/"));
				// An empty parentPath keeps each SQL file under its own repository path, which
				// begins with sql.
				addSQLUpdate(zipOut, repository, git, version, newVersion, "");
				zipOut.putNextEntry(new ZipEntry("ANT/"));
				// The ANT/ prefix matches the ${temp.dir}/ANT/ source path that addFileUpdate
				// writes into BUILD.XML.
				addFileUpdate(zipOut, repository, git, version, newVersion,
						"ANT/");
				zipOut.close();
			} catch (Exception e) {
				// The add methods wrap their checked exceptions in RuntimeException, so any
				// failure while building the zip lands here, prints the trace and usage text and
				// stops.
				e.printStackTrace();
				usage();
				return;
			}
			// Standard input is decoded as GBK; the three lines become the publisher, description
			// and update level form parts.
			Scanner sc = new Scanner(System.in, "GBK");
			System.out.println("更新单位:");
			String publisher = sc.nextLine();
			System.out.println("更新描述:");
			String desc = sc.nextLine();
			System.out.println("更新级别:");
			String updateLevel = sc.nextLine();
			CloseableHttpClient client = HttpClients.createDefault();
			try {
				HttpPost httppost = new HttpPost(uploadUrl);
				// The file is uploaded only if building it above succeeded.
				FileBody bin = new FileBody(patchFile);
				// These typed fields are encoded as UTF-8, while version and type use
				// ContentType.TEXT_PLAIN.
				StringBody publisherBody = new StringBody(publisher,
						Charset.forName("UTF-8"));
				StringBody descBody = new StringBody(desc, Charset.forName("UTF-8"));
				StringBody updateLevelBody = new StringBody(updateLevel,
						Charset.forName("UTF-8"));
				StringBody versionBody = new StringBody(newVersion,
						ContentType.TEXT_PLAIN);
				StringBody typeBody = new StringBody("platUpdate",
						ContentType.TEXT_PLAIN);

				// The zip travels as updateFile; version carries the newVersion tag received from
				// the first request.
				HttpEntity reqEntity = MultipartEntityBuilder.create()
						.addPart("updateFile", bin)
						.addPart("publisher", publisherBody)
						.addPart("desc", descBody)
						.addPart("updateLevel", updateLevelBody)
						.addPart("version", versionBody)
						.addPart("type", typeBody).build();

				httppost.setEntity(reqEntity);
				CloseableHttpResponse response = client.execute(httppost);
				try {
					HttpEntity resEntity = response.getEntity();
					// A reply without a body prints nothing; otherwise success is compared as the
					// string true, as in the first request.
					if (resEntity != null) {
						String res = EntityUtils.toString(resEntity);
						JSONObject resultJSON = new JSONObject(res);
						if (resultJSON.getString("success").equals("true")) {
							System.out.println("更新包提交成功！");
						} else {
							System.out.println(resultJSON.get("message")
									.toString());
						}
					}
					// consume returns at once for a null entity and otherwise makes sure the
					// content stream is closed before the response is closed.
					EntityUtils.consume(resEntity);
				} finally {
					response.close();
				}
			} finally {
				// Closing the scanner also closes System.in; the client is closed whether or not
				// the upload succeeded.
				sc.close();
				client.close();
			}
		} catch (CmdLineParser.OptionException e) {

		}

	}

	/**
	 * Packages only entries whose change type is ADD and whose new path starts with sql, so
	 * modified or deleted SQL files are not included. Checked exceptions are rethrown as
	 * RuntimeException so that main's catch stops the build.
	 */
	private static void addSQLUpdate(ZipOutputStream zipOut,
			Repository repo, Git git, String version, String newVersion,
			String parentPath) {
		try {
			AbstractTreeIterator oldTreeParser = prepareTreeParserByTag(repo,
					git, version);
			AbstractTreeIterator newTreeParser = prepareTreeParserByTag(repo,
					git, newVersion);
			// With both trees given, the diff compares the two tagged commits with each other.
			List<DiffEntry> diff = git.diff().setOldTree(oldTreeParser)
					.setNewTree(newTreeParser).setCached(false).call();
			// Contents are read from the newVersion commit, since added files exist only there.
			RevCommit revCommit = getRevCommitByTag(repo, git, newVersion);
			for (DiffEntry entry : diff) {
				String changeType = entry.getChangeType().name();
				if (changeType.equals("ADD")
						&& entry.getNewPath().startsWith("sql")) {
					retrieveFileFromCommit(zipOut, repo, entry.getNewPath(),
							revCommit, parentPath);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Writes ANT/BUILD.XML before the changed files, because each later putNextEntry closes the
	 * current entry and the XML bytes must be written while its entry is open. Entries whose new
	 * path starts with sql are skipped in all three passes.
	 */
	private static void addFileUpdate(ZipOutputStream zipOut,
			Repository repo, Git git, String version, String newVersion,
			String parentPath) {
		try {
			AbstractTreeIterator oldTreeParser = prepareTreeParserByTag(repo,
					git, version);
			AbstractTreeIterator newTreeParser = prepareTreeParserByTag(repo,
					git, newVersion);
			List<DiffEntry> diff = git.diff().setOldTree(oldTreeParser)
					.setNewTree(newTreeParser).setCached(false).call();
			RevCommit revCommit = getRevCommitByTag(repo, git, newVersion);
			// add build.xml
			zipOut.putNextEntry(new ZipEntry("ANT/BUILD.XML"));
			StringBuffer sb = new StringBuffer();
			// The pieces join into a standard XML declaration.
			sb.append("<").append("?xml version=\"1.0\" ?").append(">\n");
			sb.append("<project name =\"updatePatch\" default =\"update\">");
			sb.append("<target  name=\"delete\">\n");
			// First pass: the delete target removes the old path of each DELETE or RENAME entry
			// under ${base.dir}.
			for (DiffEntry entry : diff) {
				if (!entry.getNewPath().startsWith("sql")) {
					String changeType = entry.getChangeType().name();
					if (changeType.equals("DELETE")
							|| changeType.equals("RENAME")) {
						sb.append("\t<delete file=\"${base.dir}/")
								.append(entry.getOldPath()).append("\"/>\n");
					}
				}
			}
			sb.append("</target>\n");
			// The update target depends on delete, so Ant runs the removals before the copies.
			sb.append("<target name=\"update\" depends=\"delete\">\n");
			for (DiffEntry entry : diff) {
				if (!entry.getNewPath().startsWith("sql")) {
					String changeType = entry.getChangeType().name();
					// ADD, MODIFY, RENAME and COPY all leave a file at the new path, so each is
					// copied from the unpacked ANT folder to the same relative path under
					// ${base.dir}.
					if (changeType.equals("ADD")
							|| changeType.equals("MODIFY")
							|| changeType.equals("RENAME")
							|| changeType.equals("COPY")) {
						sb.append("<copy file=\"${temp.dir}/ANT/").append(entry.getNewPath()).append("\" tofile=\"${base.dir}/").append(entry.getNewPath()).append("\"/>\n");
					}
				}
			}
			sb.append("</target>\n");
			sb.append("</project>");
			String xml = sb.toString();
			// BUILD.XML goes into the entry opened above, encoded as UTF-8.
			zipOut.write(xml.getBytes("UTF-8"));
			// Third pass adds the same set of files that the update target copies, so every copy
			// source exists in the zip.
			for (DiffEntry entry : diff) {
				if (!entry.getNewPath().startsWith("sql")) {
					String changeType = entry.getChangeType().name();
					if (changeType.equals("ADD")
							|| changeType.equals("MODIFY")
							|| changeType.equals("RENAME")
							|| changeType.equals("COPY")) {
						retrieveFileFromCommit(zipOut, repo, entry.getNewPath(),
								revCommit, parentPath);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	/**
	 * Walks the commit's tree filtered to one exact path and writes every blob it reaches to the
	 * zip as parentPath plus the full repository path. IOExceptions are printed and not rethrown,
	 * so a file that fails to read is left out while the build goes on.
	 */
	public static void retrieveFileFromCommit(ZipOutputStream zipOut,
			Repository repo, String path, RevCommit commit, String parentPath) {
		try {
			ObjectReader reader = repo.newObjectReader();
			TreeWalk tw = new TreeWalk(repo, reader);
			PathFilter filter = PathFilter.create(path);
			tw.setFilter(filter);
			tw.reset(commit.getTree());
			// In non-recursive mode directories come back as their own entries; enterSubtree
			// descends into those on the filter's path, so the walk reaches the file one level at
			// a time.
			tw.setRecursive(false);
			MutableObjectId idBuf = new MutableObjectId();
			while (tw.next()) {
				String name = tw.getPathString();
				FileMode mode = tw.getFileMode(0);
				if (tw.isSubtree()) {
					tw.enterSubtree();
				}

				// Submodule links have no blob to read, so they are treated as directories and
				// skipped.
				if (mode == FileMode.GITLINK) {
					mode = FileMode.TREE;
				}
				if (mode == FileMode.TREE) {

				}
				else {
					// Opening with OBJ_BLOB makes the read fail if the id names another object
					// type.
					ObjectLoader load = repo.open(tw.getObjectId(0),
							Constants.OBJ_BLOB);
					InputStream inputStream = load.openStream();
					writeFile(zipOut, inputStream, name, parentPath);
					tw.getObjectId(idBuf, 0);
				}

			}
			tw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Opens one entry named parentPath + fileName and copies the stream into it in 1024-byte
	 * chunks; the entry stays open until the next putNextEntry or close. Errors are printed and
	 * not rethrown.
	 */
	private static void writeFile(ZipOutputStream zipOut,
			InputStream inputStream, String fileName, String parentPath) {

		try {
			zipOut.putNextEntry(new ZipEntry(parentPath + fileName));
			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = inputStream.read(bytes)) != -1) {
				zipOut.write(bytes, 0, read);

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static TreeMap<DateTime, RevCommit> getAllCommitsBefore(
			Repository repo, Date execDate, String path) {
		// RevWalk will collect all commits on project
		RevWalk walk = new RevWalk(repo);
		TreeMap<DateTime, RevCommit> commitsByDate = new TreeMap<DateTime, RevCommit>();
		try {
			walk.markStart(walk.parseCommit(repo.resolve(Constants.HEAD)));
			walk.sort(RevSort.COMMIT_TIME_DESC);
			// collect the commits made before the execution time
			for (RevCommit commit : walk) {
				if (commit.getCommitterIdent().getWhen().before(execDate)) {
					DateTime commitTime = new DateTime(commit
							.getCommitterIdent().getWhen());
					commitsByDate.put(commitTime, commit);
				}
			}
			walk.close();
			System.out.println("Number of valid commits: "
					+ commitsByDate.size());
			return commitsByDate;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return commitsByDate;
	}

	public static RevCommit getMostRecentCommit(Repository repo, Date execDate,
			String path) {
		TreeMap<DateTime, RevCommit> allCommits = getAllCommitsBefore(repo,
				execDate, path);
		RevCommit lastCommit = allCommits.lastEntry().getValue();
		System.out.println("Last entry: " + lastCommit.getName());
		return lastCommit;
	}

	/**
	 * Returns the object id of the first tag ref whose full name contains tagId, or null when none
	 * matches or listing the tags fails. An empty tagId matches the first tag, because indexOf of
	 * an empty string is 0.
	 */
	public static ObjectId getObjectIdByTag(Repository repository, Git git,
			String tagId) {
		try {

			// want to get the correct commit
			ObjectId objectId = null;
			List<Ref> call = git.tagList().call();

			for (Ref ref : call) {

				// The tag is found by substring match on the full ref name, and the first match in
				// list order wins. This lookup stops at the first hit, as does
				// prepareTreeParserByTag.
				if (ref.getName().indexOf(tagId) != -1) {
					objectId = ref.getObjectId();
					break;
				}
			}
			return objectId;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resolves tagId through getObjectIdByTag and parses it as a commit. Returns null when no tag
	 * matches or any step throws, and closes the walk on both branches.
	 */
	public static RevCommit getRevCommitByTag(Repository repository, Git git,
			String tagId) {
		try {

			// want to get the correct commit
			ObjectId objectId = getObjectIdByTag(repository, git, tagId);
			RevWalk walk = new RevWalk(repository);
			RevCommit commit = null;
			if (objectId != null) {
				commit = walk.parseCommit(objectId);
				walk.close();

			} else {
				walk.close();
			}
			return commit;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds a parser over the tagged commit's root tree, usable as either side of a diff. Returns
	 * null when no tag matches or any step throws.
	 */
	public static AbstractTreeIterator prepareTreeParserByTag(
			Repository repository, Git git, String tagId) {
		try {

			// want to get the correct commit
			ObjectId objectId = null;
			List<Ref> call = git.tagList().call();

			for (Ref ref : call) {

				// The first ref whose name contains tagId is used, the same commit that
				// getObjectIdByTag picks for the same tagId.
				if (ref.getName().indexOf(tagId) != -1) {
					objectId = ref.getObjectId();
					break;
				}
			}
			RevWalk walk = new RevWalk(repository);
			if (objectId != null) {
				RevCommit commit = walk.parseCommit(objectId);
				RevTree tree = walk.parseTree(commit.getTree().getId());
				CanonicalTreeParser treeParser = new CanonicalTreeParser();
				ObjectReader oldReader = repository.newObjectReader();
				treeParser.reset(oldReader, tree.getId());
				walk.dispose();
				walk.close();
				return treeParser;
			} else {
				walk.close();
				return null;
			}

		} catch (Exception e) {
			return null;
		}
	}

	public void setupCredentials(GitCommand<?> command,
			UsernamePasswordCredentialsProvider credentials) {
		if (command instanceof TransportCommand) {
			TransportCommand cmd = (TransportCommand) command;
			cmd.setCredentialsProvider(credentials);
		}
	}
	private static void usage() {
		System.out
				.println("\nUsage: java -jar JSCompile-x.y.z.jar [options] [input file]\n"
						+ "\n"
						+ "Global Options\n"
						+ "  -h, --help                Displays this information\n"
						+ "  --type <js|css>           Specifies the type of the input file\n"
						+ "  --charset <charset>       Read the input file using <charset>\n"
						+ "  --line-break <column>     Insert a line break after the specified column number\n"
						+ "  -v, --verbose             Display informational messages and warnings\n"
						+ "  -o < file>                 Place the output into < file>. Defaults to stdout.\n"
						+ "\n"
						+ "JavaScript Options\n"
						+ "  --nomunge                 Minify only, do not obfuscate\n"
						+ "  --preserve-semi           Preserve all semicolons\n"
						+ "  --disable-optimizations   Disable all micro optimizations\n"
						+ "\n"
						+ "If no input file is specified, it defaults to stdin. In this case, the 'type'\n"
						+ "option is required. Otherwise, the 'type' option is required only if the input\n"
						+ "file extension is neither 'js' nor 'css'.");
	}
}
