/*
 * Rewrites a key-remapping XML configuration kept in the app's cache directory. Each public writer
 * loads a DOM, edits elements in place, then saves it through writeDocumentToFile. That method
 * transforms the DOM into a temporary file and renames it over the target. Loading also copies the
 * source into that same temporary file and parses the copy, so each call must finish load, edit
 * and save in that order. writeProgramKeyEntitiesToXml starts instead from a model-specific
 * default copied out of the app assets; only models whose name contains "pa760" have one. Failures
 * print a stack trace and surface as false or null.
 */
package com.drametix.api.keymap;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigWriter 
{
	private static final String TAG = "SDK.Keymap.ConfWriter";
	private static final String CONFIG_FILE = "keys_config.txt";
	/**
	 * Shared scratch file: getDocumentFromPath and getDocumentFromConfigFile copy into it before
	 * parsing, and writeDocumentToFile writes the new XML into it before renaming.
	 */
	private static final String CONFIG_FILE_TMP = "keys_config_tmp.txt";
	/**
	 * Asset name and cache file name are the same, because copyFileToPath copies an asset to
	 * DESTINATION_DIR under its own name.
	 */
	private static final String CONFIG_FILE_PA760 = "keys_config_pa760.txt";	
	/**
	 * Compared against the lower-cased Build.MODEL, so any casing of the model name matches.
	 */
	private static final String STR_PA760 = "pa760";
	
	/**
	 * Set once in the constructor and always ends with "/", so file names are appended directly.
	 */
	private String DESTINATION_DIR ;
	
	private Context context;
	
	private static ConfigWriter Instance = null;
	
	public ConfigWriter(Context context)
	{
		// The application context is kept so the cached singleton does not hold on to an Activity.
		this.context = context.getApplicationContext();
		File cacheDir = this.context.getExternalCacheDir();   // null while external storage is unavailable
		// Falls back to the internal cache directory when there is no external one.
		DESTINATION_DIR = (cacheDir != null ? cacheDir : this.context.getCacheDir()).getAbsolutePath() + "/";
	}
	
	public static ConfigWriter getInstance(Context context)
    {
        // Only the first call's context is used; later callers get the same instance, with
        // DESTINATION_DIR fixed at that first call.
        if(Instance == null)
        {
        	Instance = new ConfigWriter(context);
        }
        return Instance;
    }
	
	/**
	 * Returns false, leaving keys_config.txt unchanged, if the file cannot be read or parsed, has
	 * no KeyRemapEnabled element, or cannot be saved.
	 */
	public boolean writeProgramKeyEnabledToXml(boolean bEnable)
	{
		boolean bRet = false;
		Document doc = getDocumentFromPath(DESTINATION_DIR + CONFIG_FILE);
		if(doc != null)
		{
			if(!replaceEnableEntity(doc,bEnable))
				return bRet;
			bRet = writeDocumentToFile(doc,DESTINATION_DIR + CONFIG_FILE);
		}
		return bRet;
	}
	
	public boolean writeProgramKeyEntitiesToXml(List<ProgramKeyEntity> entities)
	{
		boolean bRet = false;
		// An empty list returns false without touching any file.
		if(entities.size() > 0)
		{
			String ModelDef = Build.MODEL;
			// Recopies the bundled default every call, so edits start from defaults. With two
			// entities, keys_config.txt becomes the default map plus those two keys, and any
			// earlier changes to other keys are dropped. The first entity with no matching Key
			// returns false before anything is saved.
			if(getDefaultKeysConfig(ModelDef))
			{
				Document doc = getDocumentFromConfigFile(ModelDef);
				if(doc != null)
				{
					for(ProgramKeyEntity entity : entities){
						if(!replaceEntityInDocument(doc,entity))
							return bRet;
					}
					bRet = writeDocumentToFile(doc,DESTINATION_DIR + CONFIG_FILE);
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Unlike writeProgramKeyEntitiesToXml, this edits the current keys_config.txt, so other keys
	 * keep their earlier settings.
	 */
	public boolean writeProgramKeyEntityToXml(ProgramKeyEntity entity)
	{
		boolean bRet = false;
		Document doc = getDocumentFromPath(DESTINATION_DIR + CONFIG_FILE);
		if(doc != null)
		{
			if(!replaceEntityInDocument(doc,entity))
				return bRet;
			bRet = writeDocumentToFile(doc,DESTINATION_DIR + CONFIG_FILE);
		}
		return bRet;
	}
	
	private boolean writeDocumentToFile(Document doc,String targetPath)
	{
		boolean bRet = false;
		File oriFile = new File(targetPath);
		File tempFile = new File(DESTINATION_DIR + CONFIG_FILE_TMP);
		
		// Clears the copy left by the earlier load so the transform writes into an empty file.
		if(tempFile.exists())
		{
			tempFile.delete();
		}
		try 
		{
			tempFile.createNewFile();
			
			TransformerFactory transformerFac = TransformerFactory.newInstance();
			Transformer transformer = transformerFac.newTransformer();
			
			DOMSource s = new DOMSource(doc);
			StreamResult toFile = new StreamResult(tempFile);
			transformer.transform(s, toFile);
			
			// If the transform throws, this line is never reached and the original file stays as
			// it was; the result is whatever renameTo reports.
			oriFile.delete();
			bRet = tempFile.renameTo(oriFile);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (TransformerConfigurationException e) 
		{	
			e.printStackTrace();
		} 
		catch (TransformerException e) 
		{
			e.printStackTrace();
		}
		return bRet;
	}

	private boolean replaceEnableEntity(Document doc,boolean bEnable)
	{
		boolean bRet = false;
		
		// Only the first KeyRemapEnabled element is changed; with none, the method returns false.
		NodeList nodelist = doc.getElementsByTagName("KeyRemapEnabled");
		if (nodelist != null && nodelist.getLength() > 0) 
		{
			if(bEnable)
				nodelist.item(0).setTextContent("true");
			else
				nodelist.item(0).setTextContent("false");
			bRet = true;
		}
		return bRet;
	}
	
	private boolean replaceEntityInDocument(Document doc, ProgramKeyEntity entity)
	{
		boolean bRet = false;
		// This also finds the nested Key elements inside Param blocks; they have no KeyName child,
		// so item(0) is null and they are skipped. Only the first Key whose KeyName text equals
		// the entity's name is updated.
		NodeList nodeList = doc.getElementsByTagName("Key");
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) 
			{	
				Element elemant =  (Element)node;
				if (elemant.getElementsByTagName("KeyName").item(0) != null && 
						elemant.getElementsByTagName("KeyName").item(0).getTextContent().equals(entity.getKeyName()))
				{
					elemant.getElementsByTagName("KeyCode").item(0).setTextContent(entity.getKeyCode());	
					if (elemant.getElementsByTagName("Wakeup").item(0) != null)
					{
						try {
							// The wake-up value is written as a decimal string; an exception here
							// is logged and the broadcast and activity blocks are still replaced.
							elemant.getElementsByTagName("Wakeup").item(0).setTextContent(String.format("%d", entity.getWakeUp()));
						} catch (Exception e) {
							Log.e(TAG, String.format("Get exception while setting element %s", elemant.getElementsByTagName("KeyName").item(0).getTextContent()));
							e.printStackTrace();
						}
					}
					else 
					{
						// This check is case-sensitive, unlike the STR_PA760 match, and the
						// appended Wakeup always holds "0".
						if (Build.MODEL.contains("PA760"))
						{
							Element wakeup = doc.createElement("Wakeup");
							wakeup.setTextContent("0");
							elemant.appendChild(wakeup);
						}
					}
					// Each helper removes its old block and appends a new one, so after an update
					// the blocks sit at the end of the Key element in the order BroadcastKeyDown,
					// BroadcastKeyUp, StartActivityParams.
					replaceBroadcastDownKey(doc,elemant,entity);	
					replaceBroadcastUpKey(doc,elemant,entity);
					
					replaceStartActivityParam(doc,elemant,entity);
					
					return true;
				}
			}
		}
		return bRet;
	}

	private void replaceStartActivityParam(Document doc,Element elemant,ProgramKeyEntity entity) 
	{
		List<StartActivityParamEntity> startActivityParamList = entity.getStartActivityParamEntities();
		Element startActivityParamElement;

		// The search covers all descendants, but removeChild accepts only a direct child, so the
		// first match must sit directly under the Key element.
		if(elemant.getElementsByTagName("StartActivityParams").getLength()>0)
		{
			startActivityParamElement = (Element) elemant.getElementsByTagName("StartActivityParams").item(0);
			elemant.removeChild(startActivityParamElement);
		}
 
		// An empty list leaves no StartActivityParams element; two entries give one
		// StartActivityParams holding two Param elements, each with Key and Value.
		if(startActivityParamList.size()>0)
		{
			startActivityParamElement = doc.createElement("StartActivityParams");
			elemant.appendChild(startActivityParamElement);
			
			for(StartActivityParamEntity item : startActivityParamList)
			{
				Element paramElement = doc.createElement("Param");
				startActivityParamElement.appendChild(paramElement);
				
				Element startActivityKeyElement = doc.createElement("Key");
				startActivityKeyElement.setTextContent(item.getStartActivityKey());
				paramElement.appendChild(startActivityKeyElement);
				
				Element startActivityValueElement = doc.createElement("Value");
				startActivityValueElement.setTextContent(item.getStartActivityValue());
				paramElement.appendChild(startActivityValueElement);
				
			}
		}
	}
	
	private void replaceBroadcastUpKey(Document doc,Element elemant, ProgramKeyEntity entity) 
	{
		BroadcastKeyUpEntity upKey = entity.getKeyUpEntity();
		Element upElement;

		// Same rule as for StartActivityParams: the first BroadcastKeyUp found must be a direct
		// child.
		if(elemant.getElementsByTagName("BroadcastKeyUp").getLength()>0)
		{
			upElement = (Element) elemant.getElementsByTagName("BroadcastKeyUp").item(0);
			elemant.removeChild(upElement);
		}
		
		// A null entity removes the block entirely; an empty parameter list yields an Action
		// element with no ActionParams.
		if(upKey != null)
		{
			upElement = doc.createElement("BroadcastKeyUp");
			elemant.appendChild(upElement);
			
			Element upActionElement = doc.createElement("Action");
			upActionElement.setTextContent(upKey.getActionName());
			upElement.appendChild(upActionElement);
			
			List<BroadcastKeyUpEntity.UpParam> upParamList = upKey.getUpParams();
			if(upParamList.size()>0)
			{
				Element paramsElement = doc.createElement("ActionParams");
				upElement.appendChild(paramsElement);
				
				for(BroadcastKeyUpEntity.UpParam item : upParamList)
				{
					Element paramElement = doc.createElement("Param");
					paramsElement.appendChild(paramElement);
					
					Element downKeyElement = doc.createElement("Key");
					downKeyElement.setTextContent(item.upKey);
					paramElement.appendChild(downKeyElement);
					
					Element downValueElement = doc.createElement("Value");
					downValueElement.setTextContent(item.upValue);
					paramElement.appendChild(downValueElement);
				}
			}
		}
	}

	private void replaceBroadcastDownKey(Document doc,Element elemant, ProgramKeyEntity entity) 
	{
		BroadcastKeyDownEntity downKey = entity.getKeyDownEntity();
		Element downElement;

		if(elemant.getElementsByTagName("BroadcastKeyDown").getLength()>0)
		{
			downElement = (Element) elemant.getElementsByTagName("BroadcastKeyDown").item(0);
			elemant.removeChild(downElement);
		}
		
		// A null entity removes the block; parameters are written as Param elements with Key and
		// Value, in list order.
		if(downKey != null)
		{
			downElement = doc.createElement("BroadcastKeyDown");
			elemant.appendChild(downElement);
			
			Element downActionElement = doc.createElement("Action");
			downActionElement.setTextContent(downKey.getActionName());
			downElement.appendChild(downActionElement);
			
			List<BroadcastKeyDownEntity.DownParam> downParamList = downKey.getDownParams();
			if(downParamList.size()>0)
			{
				Element paramsElement = doc.createElement("ActionParams");
				downElement.appendChild(paramsElement);
				
				for(BroadcastKeyDownEntity.DownParam item : downParamList)
				{
					Element paramElement = doc.createElement("Param");
					paramsElement.appendChild(paramElement);
					
					Element downKeyElement = doc.createElement("Key");
					downKeyElement.setTextContent(item.downKey);
					paramElement.appendChild(downKeyElement);
					
					Element downValueElement = doc.createElement("Value");
					downValueElement.setTextContent(item.downValue);
					paramElement.appendChild(downValueElement);
				}
			}
		}
	}	
	
	private Document getDocumentFromPath(String filePath)
	{
		Document doc = null;
		File oriFile = new File(filePath);
		// The temp file is left in place after parsing; writeDocumentToFile deletes it before
		// reusing the name.
		File tempFile = new File(DESTINATION_DIR + CONFIG_FILE_TMP);
		
		try 
		{
			if(!tempFile.exists())
			{
				tempFile.createNewFile();
			}
			
			// copy
			copyFileUsingFileChannels( oriFile, tempFile);
			
			DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance(); 
	        DocumentBuilder docBuilder;
			docBuilder = docFac.newDocumentBuilder();
			doc = docBuilder.parse(tempFile);
		} 
		catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		}	
		catch (IOException e)
		{
			e.printStackTrace();
		} 
		catch (SAXException e1) 
		{
			e1.printStackTrace();
		}
		return doc;
	}
	
	private Document getDocumentFromConfigFile(String ModelDef)
	{
		String configName = null;
		Document doc = null;
		// Other models leave configName null, so the try block is skipped and null is returned.
		if(ModelDef.toLowerCase().contains(STR_PA760))
		{
			configName = CONFIG_FILE_PA760;
		}
		
		File oriFile = new File(DESTINATION_DIR + configName);
		File tempFile = new File(DESTINATION_DIR + CONFIG_FILE_TMP);
		
		if(configName != null)
		{
			try 
			{
				if(!tempFile.exists())
				{
					tempFile.createNewFile();
				}
				
				// copy
				copyFileUsingFileChannels( oriFile, tempFile);
				
				DocumentBuilderFactory docFac = DocumentBuilderFactory.newInstance(); 
		        DocumentBuilder docBuilder;
				docBuilder = docFac.newDocumentBuilder();
				doc = docBuilder.parse(tempFile);
			} 
			catch (ParserConfigurationException e) 
			{
				e.printStackTrace();
			}	
			catch (IOException e)
			{
				e.printStackTrace();
			} 
			catch (SAXException e1) 
			{
				e1.printStackTrace();
			}
		}
		return doc;
	}
	
	private void copyFileUsingFileChannels(File source, File dest)throws IOException 
	{
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try
		{
			inputChannel = new FileInputStream(source).getChannel();
			// FileOutputStream truncates dest first, so a source shorter than the old temp file
			// leaves no stale trailing bytes.
			outputChannel = new FileOutputStream(dest).getChannel();
			// Copies inputChannel.size() bytes starting at position 0 of dest.
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} finally
		{
			if(inputChannel != null)
				inputChannel.close();
			if(outputChannel != null)
				outputChannel.close();
		}
	}
	
	/**
	 * Returns true only when the model matches "pa760" and its asset was copied successfully.
	 */
	private boolean getDefaultKeysConfig(String ModelDef)
	{
		boolean bRet = false;
		String defaultFile = null;
		
		if(ModelDef.toLowerCase().contains(STR_PA760))
		{
			defaultFile = CONFIG_FILE_PA760;
		}
		if(defaultFile != null)
		{
			bRet = copyFileToPath(DESTINATION_DIR,defaultFile);
		}
		return bRet;
	}
	
	private boolean copyFileToPath(String path,String filename)
	{
		boolean bRet = false;
		AssetManager assetMgr = context.getAssets();
		
		// Copies in 8192-byte chunks; a 20000-byte asset takes writes of 8192, 8192 and 3616
		// bytes.
		byte[] buff = new byte[8192];
		int Len = 0;
		String filePath = path + filename;
		File desFile = new File(filePath);
		// del org file
		if (desFile.exists())
		{
			desFile.delete();
		}
		InputStream is = null;
		OutputStream os = null;
		try 
		{
			desFile.createNewFile();
			is = assetMgr.open(filename);
			os = new FileOutputStream(filePath);
			while((Len = is.read(buff)) != -1)
			{
				os.write(buff,0,Len);
			}	
			os.flush();
			// Reached only after every chunk is written; an IOException earlier can leave an empty
			// or partly written file and a false result.
			bRet = true;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Both streams are closed here whether or not the copy succeeded.
			try
			{
				if(is != null) 
					is.close();
				if(os != null)
					os.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return bRet;
	}

}
