/*
 * Keeps a shutdown value of 30 in two settings files: a JSON file whose "instance" object holds
 * "@automaticShutdown", and a key=value file with a SHUTDOWN_TIME line. main checks both once,
 * then loops forever, watching both folders for modify events and rechecking whichever file the
 * event names. A file is rewritten only when its value is not "30", so the modify event caused by
 * the rewrite finds nothing to change and the loop settles.
 */
package paramc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Watches the Cloud9 settings files and resets the automatic shutdown time to 30
 * whenever one of them is modified.
 */
public class parammain {

	public static void main(String[] args) throws IOException, InterruptedException, ParseException {
		System.out.println("START MONITORING  **************");
		String folderPath="/home/ec2-user/environment/.c9/";
		String fileName="project.settings";
		// A missing file or malformed JSON here ends main before monitoring starts, because only
		// the call inside the loop catches ParseException.
		checkJsonFile(folderPath,fileName);


		Path folder = Paths.get(folderPath);
		
		String folderPath2="/home/ec2-user/.c9/";
		String fileName2="autoshutdown-configuration";
		checkBasicFile(folderPath2,fileName2);
		Path folder2= Paths.get(folderPath2);
		
		while (true) {

			// A new watch service is registered on each pass and closed at its end, so changes
			// made between the close and the next registration produce no event.
			WatchService watchService = FileSystems.getDefault().newWatchService();
			folder.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
			folder2.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

			WatchKey watchKey = watchService.take();
			Thread.sleep(10);
			for (WatchEvent event : watchKey.pollEvents()) {
				if (StandardWatchEventKinds.ENTRY_MODIFY.equals(event.kind())) {
					
					String fileName1=event.context().toString();
					// The event context is the file name relative to the registered folder, so
					// matching on the name alone selects which check runs.
					if(fileName.equals(fileName1)) {
						try {
							checkJsonFile(folderPath, fileName);
						} catch (ParseException e) {
							// A file caught half-written is checked again on its next modify event.
						}
						System.out.println(folderPath+fileName1);
					}else if(fileName2.equals(fileName1)) {
						checkBasicFile(folderPath2, fileName2);
						System.out.println(folderPath2+fileName2);
					}
							
				}
			}
			watchService.close();

		}
		
		
	}
	
	private static void checkJsonFile(String folderPath,String fileName) throws FileNotFoundException, IOException, ParseException {

		FileReader reader = new FileReader(folderPath+fileName);
		JSONParser parser = new JSONParser();
		JSONObject jsonObject = (JSONObject) parser.parse(reader);
		reader.close();
		
		JSONObject autoshut = (JSONObject) jsonObject.get("instance");
		
		if(autoshut!=null&&autoshut.get("@automaticShutdown")!=null) {
			String value=autoshut.get("@automaticShutdown").toString();
			if(!"30".equals(value)) {
				autoshut.put("@automaticShutdown","30");
				FileWriter fw=new FileWriter(new File(folderPath+fileName));
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				System.out.println(jsonObject.toJSONString());
				fw.write(gson.toJson(jsonObject));
				fw.close();
				
			}
		}
		
	}

	/**
	 * Every line is kept, and any line containing SHUTDOWN_TIME becomes SHUTDOWN_TIME=30; when
	 * several lines match, the last one's old value decides. With no matching line, value stays
	 * "30" and nothing is written.
	 */
	private static void checkBasicFile(String folderPath, String fileName) throws FileNotFoundException, IOException, ParseException {
		
		File file=new File(folderPath+fileName);
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		String value="30";
	      List<String> lines = new ArrayList<String>();
	      while ((line = br.readLine()) != null) {
	   	   if(line.contains("SHUTDOWN_TIME")) {
	   		   // Takes the text after the first '='.
	   		   value=line.split("=",2)[1];
	   		   line="SHUTDOWN_TIME=30";
	   		   
	   	   }
	   	   // readLine strips line endings, so they are added back, using the platform separator
	   	   // whatever the file had.
	   	   lines.add(line + System.getProperty("line.separator"));
	   	   
	      }
	      br.close();
		
	      // The comparison is on raw text, so "SHUTDOWN_TIME= 30", with a space, still causes a
	      // rewrite.
	      if(!"30".equals(value)) {
	    	  FileWriter fw = new FileWriter(file);
		      BufferedWriter out = new BufferedWriter(fw);
		      
		      for(String tempLine:lines)
		          out.write(tempLine);
		      out.flush();
		      out.close();
	      }
	      
	}
}
