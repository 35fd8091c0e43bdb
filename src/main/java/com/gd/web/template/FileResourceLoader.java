/*
 * Velocity resource loader that reads templates as files under the web application's real root
 * directory. getFile maps a template name to a file, and isUnderRoot rejects files whose canonical
 * path leaves that root. The stream and last-modified lookups serve only files that pass both a
 * readability check and the root check. An empty root path turns off both the mapping and the
 * containment check, so names are then taken as ordinary file paths.
 */
package com.gd.web.template;

import com.gd.magic.MagicFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class FileResourceLoader extends ResourceLoader
{
	/**
	 * 资源的根目录
	 */
	private String path = MagicFactory.getAppContext().getRealPath("");

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#init(org.apache.commons.collections.ExtendedProperties)
	 */
	public void init(ExtendedProperties configuration)
	{
	}

	/**
	 * 根据资源名获取对应资源的输入流，在模板根目录下查找，找不到或不可读时返回null
	 * 
	 * @param template
	 *            模板名
	 * @return InputStream
	 */
	private InputStream findTemplate(String template)
	{
		// Returns null rather than throwing, so getResourceStream can report a single not-found
		// error for every case.
		try
		{
			File file = getFile(template);
			// The containment check uses canonical paths, so a readable file reached through ".."
			// or a link that leaves the root still yields null.
			if (!file.canRead() || !isUnderRoot(file)) return null;
			return new BufferedInputStream(new FileInputStream(file.getAbsolutePath()));
		}
		catch (FileNotFoundException fnfe)
		{
			return null;
		}
	}

	private File getFile(String template)
	{
		File file = null;

		if ("".equals(path))
		{
			file = new File(template);
		}
		else
		{
			// One leading slash is dropped so that "/a/b.vm" resolves to root/a/b.vm instead of
			// being treated as an absolute path.
			if (template.startsWith("/")) template = template.substring(1);
			file = new File(path, template);
		}
		return file;
	}

	private boolean isUnderRoot(File file)
	{
		if ("".equals(path)) return true;
		try
		{
			String root = new File(path).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Appending the separator keeps a sibling such as /srv/app2/x from matching root
			// /srv/app. Example: template "../other/x.vm" canonicalises to /srv/other/x.vm, which
			// fails the prefix /srv/app/.
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			return target.equals(root) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			// If either canonical path cannot be computed, the file counts as outside the root.
			return false;
		}
	}

	public long getLastModified(Resource resource)
	{
		File file = getFile(resource.getName());
		if (file.canRead() && isUnderRoot(file)) return file.lastModified();
		// Zero is returned for files that are unreadable or outside the root.
		return 0;
	}

	public InputStream getResourceStream(String template) throws ResourceNotFoundException
	{
		// Null and empty names are rejected here, before any file lookup.
		if (StringUtils.isEmpty(template))
			throw new ResourceNotFoundException("Need to specify a file name or file path!");

		if (template != null && template.length() != 0)
		{

			InputStream inputStream = findTemplate(template);
			if (inputStream != null) return inputStream;
			throw new ResourceNotFoundException(new StringBuilder(
					"FileResourceLoader : cannot find ").append(template).toString());

		}
		else
		{
			String msg = new StringBuilder("File resource error : argument ").append(template)
					.append(" contains .. and may be trying to access ").append(
							"content outside of template root.  Rejected.").toString();

			throw new ResourceNotFoundException(msg);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.velocity.runtime.resource.loader.ResourceLoader#isSourceModified(org.apache.velocity.runtime.resource.Resource)
	 */
	public boolean isSourceModified(Resource resource)
	{
		boolean modified = true;
		File file = getFile(resource.getName());

		if (file.exists() && file.canRead())
		{
			// A readable file counts as modified when its timestamp differs from the one stored on
			// the resource; a missing or unreadable file always reports modified.
			modified = (file.lastModified() != resource.getLastModified());
		}

		return modified;
	}
}
