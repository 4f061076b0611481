/*
 * Runs the app's start-up sequence. It first seeds missing settings, then imports assessment lists
 * and inspection list templates from bundled asset folders into the database, backfills template
 * languages, empties the storage directories, resends stored log files and runs the file options.
 * It then posts the rest to the UI thread. That part picks the language, refreshes the UI and
 * imports text templates, and then either imports the sample inspections or runs the caller's
 * completion runnable. Import progress is kept in the settings DAO and in SettingsHelper flags.
 * initDefaultSettings has to run first, because it sets the static isFirstStart that
 * putInitialTextTemplates reads later.
 */
package com.dravanex.checklist.helper;

import app.checklist.core.settings.AppSettings;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.widget.Toast;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.data.Setting.SettingType;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.LogSender;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.xml.XmlParser;
import app.resources.StringIds;
import app.core.resources.analytics.AnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

//*********************************************************************************
//Checks that are done when an activity is started
//*********************************************************************************
public class StartUpChecks {
  //***********************************************************
  //Fields
  //***********************************************************
  private static Logger logger = null;

  /**
   * Creates the shared logger on the first call and returns that same instance on every later
   * call.
   */
  private static Logger logger() {
    if (logger == null) logger = new Logger(StartUpChecks.class);
    return logger;
  }

  //Are we running the app the first time?
  public static boolean isFirstStart = true;

  /**
   * Set by initDefaultSettings to whether the stored LAST_STARTED_VERSION differs from the
   * installed version code; on a first start it keeps its current value.
   */
  public static boolean versionChanged = false;

  //Which languages do we support?
  private static ArrayList<String> languageCodes = new ArrayList<String>();

  /**
   * Fallback code used by initDefaultLanguage when the device language is not in
   * getSupportedLanguages.
   */
  private static String defaultLanguage = "en";

  //***********************************************************
  //Static methods
  //***********************************************************
  //Run some checks on start
  //==> Returns true if all went well
  public static boolean runStartUpChecks(final ChecklistActivity activity, final ProgressListener progressListener, final Runnable runnable) {
    //Set some Default values
    StartUpChecks.initDefaultSettings(activity);
    // Progress moves from 5 to about 40 through the two imports below. It then jumps to 50-54 and
    // 80-84 on the UI thread and ends at 100; each import maps its own file count onto the offset
    // and span it is given.
    progressListener.setProgress(5);

    // A message is set before each step, so the listener always shows the step that is running.
    progressListener.setMessage(activity.getResources().getString(StringIds.awm_importieren));
    //Put initial AssessmentLists
    importAssessmentLists(activity, progressListener, 5, 15);

    //Update the InspectionListTemplates
    progressListener.setMessage(activity.getResources().getString(StringIds.plv_aktualisieren));
    // Given offset 15 and span 25, so the last imported template file reports 15+25=40.
    importInspectionListTemplates(activity, progressListener, 15, 25);

    //Update the Templates language
    updateTemplateLanguages(activity, progressListener, 40, 10);

    //Clean up the storage directories
    progressListener.setMessage(activity.getResources().getString(StringIds.kopiere_loesche_bilder));

    // Each of these directories is passed to FileStorage.delete on every start, before the
    // file options run.
    ArrayList<File> filesToDelete = new ArrayList<File>();
    filesToDelete.add(new File(FileStorage.getPhotoDir()));
    filesToDelete.add(new File(FileStorage.getSignatureDir()));
    filesToDelete.add(new File(FileStorage.getVideoDir()));
    filesToDelete.add(new File(FileStorage.getAudioDir()));
    filesToDelete.add(new File(FileStorage.getDocumentDir()));
    filesToDelete.add(new File(FileStorage.getCacheDir()));

    for (File current : filesToDelete)
      FileStorage.delete(current, false);

    //Resend saved logs
    sendUnsentLogs(activity);
    // Both log folders are resent before the file options run; each sender does nothing when its
    // folder is missing or empty.
    sendUnsentInstallReferralLogs(activity);

    //Run the file options
    logger().info("START FileOptions on Start up");
    // The START and DONE log entries around this call mark its duration in the log.
    CancelCheck.runFileOptions(activity, progressListener);
    logger().info("DONE FileOptions on Start up");

    skipStep(activity, progressListener);

    // Everything from here on is posted with runOnUiThread because it refreshes the UI. When
    // called from a background thread, this method can return true before this block has run.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        //Default to the language of the system
        StartUpChecks.initDefaultLanguage(activity);
        // Adds a random 0 to 4, so progress lands somewhere between 50 and 54.
        progressListener.setProgress(50 + (int) (Math.random() * 5));

        //Refresh the UI
        activity.refreshUi(activity);

        progressListener.setProgress(80 + (int) (Math.random() * 5));
        progressListener.setMessage(activity.getResources().getString(StringIds.tv_importieren));
        // Reads the LANGUAGE setting, so it has to follow initDefaultLanguage, which writes that
        // setting when it is absent.
        StartUpChecks.putInitialTextTemplates(activity);
        progressListener.setProgress(100);

        /////Only show import, when we have to
        if (!activity.getSettingsDao().getSetting(SettingType.FINISHED_IMPORTING_SAMPLE_INSPECTIONS).GetValue_AsBoolean()) {
          // initDefaultSettings seeds this flag as false, so this branch runs on a fresh install.
          // runnable is handed to putSampleInspections, which passes it to the zip importer or
          // runs it directly when the import fails.
          progressListener.setMessage(activity.getResources().getString(StringIds.musterpruefungen_importieren));

          //Put initial sample inspections
          StartUpChecks.putSampleInspections(activity, runnable);

        } else {
          // The consistency check and the CSV export are switched by AppSettings flags and only
          // run on this path, where runnable then runs last.
          if (AppSettings.checkAssessments) checkAssessmentConsistency(activity);
          if (AppSettings.exportTemplates) exportInspectionListTemplates(activity);
          runnable.run();
        }
      }
    });

    // Returns true whenever it returns normally; failures in the steps above are mostly caught and
    // logged inside them rather than reported here.
    return true;
  }

  //===========================================================================
  //Resend saved logs
  //===========================================================================
  private static void sendUnsentLogs(ChecklistActivity activity) {
    // listFiles returns null when the directory does not exist, so both null and an empty array
    // mean there is nothing to send.
    File unsentLogDir = new File(FileStorage.getUnsentLogDir());
    File[] files = unsentLogDir.listFiles();
    if (files != null && files.length > 0) {
      logger().info("Got unsent Logs! " + files.length);
      LogSender.sendLogFiles(files, activity);
    }
  }

  //===========================================================================
  //Default language
  //===========================================================================
  public static void initDefaultLanguage(ChecklistActivity activity) {
    //If we don't have a current language yet, set it to the default language of the system
    if (!activity.getSettingsDao().hasSetting(SettingType.LANGUAGE)) {
      // Reached only while no LANGUAGE setting exists, so a language that was already stored is
      // never replaced.
      Configuration config = activity.getResources().getConfiguration();
      ArrayList<String> supportedLanguages = StartUpChecks.getSupportedLanguages();
      // Only the language part of the locale is compared. For example, a de_AT device gives de,
      // which is supported and kept, while a pt_BR device gives pt, which falls back to
      // defaultLanguage, en.
      String currentLanguage = config.locale.getLanguage();
      String usedLanguage = null;
      if (supportedLanguages.contains(currentLanguage))
        usedLanguage = currentLanguage;
      else
        usedLanguage = StartUpChecks.defaultLanguage;
      activity.getSettingsDao().saveSetting(new Setting(SettingType.LANGUAGE, (usedLanguage)));

      logger().info("No language was set! Set default to: " + usedLanguage);
    }
  }

  //===========================================================================
  //Export InspectionListTemplates
  //===========================================================================
  private static void exportInspectionListTemplates(ChecklistActivity activity) {
    // Writes each template list to its own semicolon-separated file,
    // inspectionlisttemplate_<id>.csv, in a temp subfolder. Each line starts with its record kind:
    // one InspectionList line, then its LabelValue lines, then each InspectionSection line
    // followed by the lines of its InspectionPoints.
    AppDatabaseHelper dbh = activity.getDatabaseHelper();
    //Export all InspectionListTemplates
    ArrayList<InspectionList> templateLists = new ArrayList<>(dbh.getAllTemplateLists());
    for (InspectionList current : templateLists) {
      //Create the dirs for the CSV!
      File templateDir = new File(FileStorage.getTempDirectory(), "temp_csv_exported_inspectionlisttemplates");
      // mkdirs also creates a missing temp directory above the export folder.
      if (!templateDir.exists()) templateDir.mkdirs();

      PrintWriter pw = null;
      try {
        //Set the Path to the current CSV file
        File csvFile = new File(templateDir, "inspectionlisttemplate_" + current.GetId() + ".csv");
        // A PrintWriter opened on a File truncates an existing file, so a rerun replaces the
        // earlier export for the same id.
        pw = new PrintWriter(csvFile);

        //-----------------------------------------------------------------------------------
        //Write the Object und its relations(without photos)
        //-----------------------------------------------------------------------------------
        //Header
        pw.println("InspectionList" + ";" + current.GetTitle() + ";" + current.GetDescription() + ";" + current.GetGroup() + ";" + current.GetIcon() + ";" + current.GetTitleLabelValues() + ";" + current.GetLanguage());

        //LabelValues
        for (UUID currentLabelValueId : current.GetStaticAndExtraFields()) {
          //Get the labelValue
          LabelValue labelValue = dbh.getLabelValue(currentLabelValueId);
          // Label values whose formatted key comes out empty are left out of the file.
          String localizedKey = StringUtils.formatValue(labelValue, activity);
          if (StringUtils.isEmpty(localizedKey)) continue;
          pw.println("LabelValue" + ";" + localizedKey + ";" + labelValue.GetValueType() + ";" + labelValue.GetFieldIdentifier());
        }

        //Sections and InspectionPoints
        for (InspectionSection currentSection : current.GetInspectionSections()) {
          //Header
          pw.println("InspectionSection" + ";" + currentSection.GetTitle() + ";" + currentSection.GetDescription());

          // Each point is written with the numeric type of its assessment list, not the list's id.
          for (InspectionPoint currentInspectionPoint : currentSection.GetInspectionPoints()) {
            //Get the AssessmentList
            AssessmentList assessmentList = dbh.getAssessmentList(currentInspectionPoint.GetAssessmentListId());

            //Save the IP
            pw.println("InspectionPoint" + ";" + currentInspectionPoint.GetTitle() + ";" + assessmentList.GetTypeInt() + ";" + currentInspectionPoint.GetDescription());
          }
        }

        //Close
        pw.close();
        pw.flush();
      } catch (Exception e) {
        // A failure on one list is printed and the loop moves on to the next list.
        e.printStackTrace();
      } finally {
        // Also runs on success; closing an already closed PrintWriter has no effect, while on an
        // exception this releases the file.
        if (pw != null) pw.close();
      }
    }
  }

  //===========================================================================
  //Import TextTemplates for the current language
  //===========================================================================
  private static void putInitialTextTemplates(ChecklistActivity activity) {
    //Call checks, handle exceptions
    try {
      // Collects the language folders that still need importing, parses each template file under
      // textvorlagen/<code> and saves the templates of each language in one batch. A file that
      // fails to parse is logged and skipped, and a language whose folder cannot be listed is
      // skipped as well.
      logger().info("START PutInitialTextTemplates");

      // Read first, so this language can be moved to the end of the import order below.
      String currentLanguageCode = activity.getSettingsDao().getSetting(SettingType.LANGUAGE).GetValue();

      //Get the list of languages whose templates need importing
      ArrayList<String> languageCodes = new ArrayList<String>();

      //Import German on First Start
      if (isFirstStart) languageCodes.add("de");

      //Import English in all Versions that don't have this legacy Settings Key set to true
      Setting engTemplatesImportedSetting = activity.getSettingsDao().getSetting(SettingType.APP_UPDATE_IMPORT_ENGLISH_TEXT_TEMPLATES_DONE);
      // A missing setting, a null value and false all count as not yet imported.
      if (engTemplatesImportedSetting == null || engTemplatesImportedSetting.GetValue_AsBoolean() == null || !engTemplatesImportedSetting.GetValue_AsBoolean()) {
        languageCodes.add("en");
      }

      //Import Italian in all Versions that don't have this legacy Settings Key set to true
      if (StartUpChecks.getSupportedLanguages().contains("it")) {
        // Italian, Spanish and French are only considered while they are in getSupportedLanguages;
        // the variable named for English is reused to hold each of these flags.
        engTemplatesImportedSetting = activity.getSettingsDao().getSetting(SettingType.APP_UPDATE_IMPORT_ITALIAN_TEXT_TEMPLATES_DONE);
        if (engTemplatesImportedSetting == null || engTemplatesImportedSetting.GetValue_AsBoolean() == null || !engTemplatesImportedSetting.GetValue_AsBoolean()) {
          languageCodes.add("it");
        }
      }

      //Import Spanish in all Versions that don't have this legacy Settings Key set to true
      if (StartUpChecks.getSupportedLanguages().contains("es")) {
        engTemplatesImportedSetting = activity.getSettingsDao().getSetting(SettingType.APP_UPDATE_IMPORT_SPANISH_TEXT_TEMPLATES_DONE);
        if (engTemplatesImportedSetting == null || engTemplatesImportedSetting.GetValue_AsBoolean() == null || !engTemplatesImportedSetting.GetValue_AsBoolean()) {
          languageCodes.add("es");
        }
      }

      //Import French in all Versions that don't have the Spanish legacy Settings Key set to true
      if (StartUpChecks.getSupportedLanguages().contains("fr")) {
        engTemplatesImportedSetting = activity.getSettingsDao().getSetting(SettingType.APP_UPDATE_IMPORT_SPANISH_TEXT_TEMPLATES_DONE);
        if (engTemplatesImportedSetting == null || engTemplatesImportedSetting.GetValue_AsBoolean() == null || !engTemplatesImportedSetting.GetValue_AsBoolean()) {
          languageCodes.add("fr");
        }
      }

      //Nothing to import
      if (languageCodes.size() <= 0) return;

      //Move the current language to the last position in the List
      //That way the current language will be imported last
      //and potentially overwrite existing items
      if (languageCodes.contains(currentLanguageCode)) {
        // Example: with current language en, the list [de, en, it] becomes [de, it, en], so
        // English is saved last. remove(Object) drops only the first match, and each code is added
        // at most once above.
        languageCodes.remove(currentLanguageCode);
        languageCodes.add(currentLanguageCode);
      }

      //==========================================================
      //Import the XMLs
      AssetManager am = activity.getApplicationContext().getAssets();

      //==========================================================
      //Import each dir
      for (String currentLangaugeCode : languageCodes) {
        try {
          // Asset paths are relative to the assets root, for example textvorlagen/en.
          String textTemplatesDirPath = "textvorlagen/" + currentLangaugeCode;

          //==========================================================
          //Get the files from the textvorlagen dir
          String[] files = am.list(textTemplatesDirPath);
          if (files != null && files.length > 0) {
            ArrayList<TextTemplate> parsedTextTemplates = new ArrayList<TextTemplate>();
            //Parse each file
            for (String currentFile : files) {
              String currentPath = textTemplatesDirPath + "/" + currentFile;

              InputStream is = null;
              try {
                is = am.open(currentPath);
                final BufferedInputStream bis = new BufferedInputStream(is);

                //-----------------------------------------------------------------------
                //Parse the TPL
                TextTemplate parsedTextTemplate = XmlParser.parseTemplate(bis, null, 100, 100);
                if (parsedTextTemplate != null) {
                  // Each imported template gets the import time as its creation date.
                  parsedTextTemplate.SetCreationDate(new Date());
                  parsedTextTemplates.add(parsedTextTemplate);
                }
              } catch (Exception e) {
                logger().error("StartUpChecks PutInitialTextTemplates", e, currentFile);
              } finally {
                // Closes the asset stream under the buffered reader whether parsing succeeded or
                // not.
                closeQuietly(is);
              }
            }

            //Save list of templates
            activity.getDatabaseHelper().saveTextTemplates(parsedTextTemplates);
          }
        } catch (IOException e) {
          e.printStackTrace();
        }

        //Remember that the English templates have been imported
        if (currentLangaugeCode.equals("en")) {
          // Only English gets a done flag here. It is written once the folder has been processed,
          // even if some of its files failed.
          engTemplatesImportedSetting = new Setting(SettingType.APP_UPDATE_IMPORT_ENGLISH_TEXT_TEMPLATES_DONE, true);
          activity.getSettingsDao().saveSetting(engTemplatesImportedSetting);
        }
      }
    } catch (Exception e) {
      // A failure outside the per-language handling, such as a failing settings read, ends the
      // whole import here.
      logger().error("StartUpChecks PutInitialTextTemplates", e);
    }

    logger().info("DONE PutInitialTextTemplates");
  }

  //===========================================================================
  //Default Settings
  //===========================================================================
  public static void initDefaultSettings(ChecklistActivity activity) {
    // Each default is written only when its setting is absent, so stored values are kept across
    // restarts.
    if (!activity.getSettingsDao().hasSetting(SettingType.ACTIVITY_TRANSITIONS)) {
      activity.getSettingsDao().saveSetting(new Setting(SettingType.ACTIVITY_TRANSITIONS, (false)));
    }

    if (!activity.getSettingsDao().hasSetting(SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS)) {
      activity.getSettingsDao().saveSetting(new Setting(SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS, (true)));
    }

    if (!activity.getSettingsDao().hasSetting(SettingType.OVERSCREEN_HELP)) {
      activity.getSettingsDao().saveSetting(new Setting(SettingType.OVERSCREEN_HELP, (false)));
    }

    if (!activity.getSettingsDao().hasSetting(SettingType.GOOGLE_ANALYTICS)) {
      activity.getSettingsDao().saveSetting(new Setting(SettingType.GOOGLE_ANALYTICS, (true)));
    }

    // Seeding false here is what makes runStartUpChecks import the sample inspections on a fresh
    // install.
    if (!activity.getSettingsDao().hasSetting(SettingType.FINISHED_IMPORTING_SAMPLE_INSPECTIONS)) {
      activity.getSettingsDao().saveSetting(new Setting(SettingType.FINISHED_IMPORTING_SAMPLE_INSPECTIONS, (false)));
    }

    if (!activity.getSettingsDao().hasSetting(SettingType.FINISHED_IMPORTING_INSPECTIONLISTTEMPLATES)) {
      activity.getSettingsDao().saveSetting(new Setting(SettingType.FINISHED_IMPORTING_INSPECTIONLISTTEMPLATES, (false)));
    }

    try {
      // Applies the stored analytics choice on every start. Any exception, including unboxing a
      // null Boolean from GetValue_AsBoolean, is printed and start-up continues.
      if (activity.getSettingsDao().getSetting(SettingType.GOOGLE_ANALYTICS).GetValue_AsBoolean())
        AnalyticsTracker.instance().enableAnalytics();
      else
        AnalyticsTracker.instance().disableAnalytics();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // WAS_STARTED_BEFORE marks the first start: when it is absent it is written at once, so only
    // that run sets isFirstStart to true.
    if (!activity.getSettingsDao().hasSetting(SettingType.WAS_STARTED_BEFORE)) {
      activity.getSettingsDao().saveSetting(new Setting(SettingType.WAS_STARTED_BEFORE, (true)));
      isFirstStart = true;
    } else {
      isFirstStart = false;
    }

    // Stores the installed version code only when none is stored yet; if the package lookup fails,
    // 0 is stored.
    if (!activity.getSettingsDao().hasSetting(SettingType.LAST_STARTED_VERSION)) {
      int versionCode = 0;
      try {
        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        versionCode = pInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      activity.getSettingsDao().saveSetting(new com.dravanex.checklist.data.Setting(SettingType.LAST_STARTED_VERSION, versionCode));
    }

    //Check the LastVersion of the App
    int lastVersionCode = activity.getSettingsDao().getSetting(SettingType.LAST_STARTED_VERSION).GetValue_AsInt();
    int currentVersionCode = 0;
    try {
      PackageInfo pInfo;
      pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      currentVersionCode = pInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // Example: a stored code of 41 and an installed code of 42 set versionChanged to true; equal
    // codes set it to false.
    if (!isFirstStart) {
      if (lastVersionCode != currentVersionCode) versionChanged = true;
      else versionChanged = false;
    }
  }

  //===========================================================================
  //Resend saved install referral logs
  //===========================================================================
  private static void sendUnsentInstallReferralLogs(ChecklistActivity activity) {
    // Same flow as sendUnsentLogs, for the install referral log directory.
    File unsentLogDir = new File(FileStorage.getInstallReferralLogDir());
    File[] files = unsentLogDir.listFiles();
    if (files != null && files.length > 0) {
      logger().info("Got unsent Install Referral Logs! " + files.length);
      LogSender.sendLogFiles(files, activity);
    }
  }

  //===========================================================================
  //Import initial InspectionListTemplates
  //===========================================================================
  public static void importInspectionListTemplates(ChecklistActivity activity, ProgressListener progressListener, int offsetProgress, int maxProgress) {
    // Imports each file in the vorlagen asset folder as a template list, each file in its own
    // transaction. The file name without its extension must parse as a UUID, and templates already
    // in the database are left as they are. User templates are imported only once, which is
    // remembered by a per-id SettingsHelper flag.
    logger().info("START IMPORTING INSPECTIONLISTTEMPLATES");

    //==========================================================
    //Import the XMLs from the assets
    AssetManager am = activity.getApplicationContext().getAssets();

    try {
      //==========================================================
      //Get the files from the vorlagen dir
      String[] files = am.list("vorlagen");
      if (files != null && files.length > 0) {
        // i counts every file, including skipped ones, so it is the 1-based position used for
        // progress.
        int i = 0;
        for (String currentFile : files) {
          i++;
          //-----------------------------------------------------------------------
          //Skipping this block also skips the progress update
          modifyBlock: {
            UUID objectId;
            try {
              // Example: <uuid>.xml yields <uuid> for parsing. A name with no dot makes
              // lastIndexOf return -1, substring then throws, and the file is skipped.
              objectId = UuidUtils.parse(currentFile.substring(0, currentFile.lastIndexOf(".")));
            } catch (Exception e) {
              e.printStackTrace();
              break modifyBlock;
            }

            //If the template already exists: Don't modify
            if (activity.getDatabaseHelper().templateListExists(objectId)) {
              //Mark this item as already imported
              InspectionList currentItem = activity.getDatabaseHelper().getInspectionList(objectId);
              // Only user templates get the imported flag here, so such a template is not imported
              // again from the asset after it has been seen in the database.
              if (currentItem != null && currentItem.IsTemplate() && currentItem.IsUserTemplate()) {
                SettingsHelper.setBoolean(activity, "already_imported_user_inspectionlisttemplate" + "_" + objectId.toString(), true);
              }
              break modifyBlock;
            }

            InputStream bis = null;
            try {
              //-----------------------------------------------------------------------
              //Check whether the Inspection is a usertemplate!
              InputStream is = null;
              is = am.open("vorlagen/" + currentFile);
              bis = new BufferedInputStream(is);

              // streamContains reads the stream up to the match or to its end, so the asset is
              // opened a second time below for parsing.
              boolean userInspectionListTemplate = StartUpChecks.streamContains(bis, "<is_user_template>true</is_user_template>");
              boolean alreadyImported = SettingsHelper.getBoolean(activity, "already_imported_user_inspectionlisttemplate" + "_" + objectId.toString(), false);
              // This break comes before auto-commit is turned off; the finally block still closes
              // the stream and turns auto-commit back on.
              if (userInspectionListTemplate && alreadyImported) break modifyBlock;

              // From here on, writes wait for commitAll or are undone by rollbackAll in the catch.
              activity.getDatabaseHelper().setAutoCommit(false);

              //-----------------------------------------------------------------------
              //Parse the vorlage
              closeQuietly(bis);
              is = null;
              is = am.open("vorlagen/" + currentFile);
              bis = new BufferedInputStream(is);

              InspectionList result = XmlParser.parseInspectionList(bis, null, 100, 100);
              if (result != null) {
                logger().info("Result: " + result);
                logger().warn("============== Save Result from XML");

                //Save the InspectionList
                activity.getDatabaseHelper().saveSettable(result, true);
                //Save InspectionList
                activity.getDatabaseHelper().refreshInspectionList(result, false);

                // Order ids follow file order. Sections get 0, 1, 2…, and the points of each
                // section start again at 0, so two sections of 3 and 2 points give 0,1,2 and 0,1.
                // Only the order_id column is written, and a failure there is printed while the
                // rest continue.
                int j = 0;
                for (InspectionSection currentSection : result.GetInspectionSections()) {
                  //figure out the order Id!
                  currentSection.SetOrderId(j);
                  //Save the section..
                  try {
                    activity.getDatabaseHelper().saveColumn(currentSection, "order_id");
                  } catch (Exception e) {
                    e.printStackTrace();
                  }

                  j++;
                  int k = 0;
                  for (InspectionPoint currentPP : currentSection.GetInspectionPoints()) {
                    currentPP.SetOrderId(k);
                    //Save the order Id of the InspectionPoint
                    try {
                      activity.getDatabaseHelper().saveColumn(currentPP, "order_id");
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    k++;
                  }
                }
                // Commits the list and all of its order ids together.
                activity.getDatabaseHelper().commitAll();

                // The key has the same format as in the checks above:
                // already_imported_user_inspectionlisttemplate_<uuid>.
                if (result.IsUserTemplate()) {
                  //Mark this user template file as imported, so that it wont get reimported each time
                  SettingsHelper.setBoolean(activity, "already_imported_user_inspectionlisttemplate" + "_" + objectId.toString(), true);
                }
              }
            } catch (Exception e) {
              // Any failure, including a parse error, rolls back what was written for this file
              // since auto-commit was turned off.
              logger().error("StartUpChecks CheckToImportInspectionListTemplates", e, currentFile);

              //Roll back
              activity.getDatabaseHelper().rollbackAll();
            } finally {
              closeQuietly(bis);
              // Also runs after the early breaks, so the next file starts with auto-commit on.
              activity.getDatabaseHelper().setAutoCommit(true);
            }

            //Progress if the listener is not null
            if (progressListener != null) {
              // Example: with offset 15, span 25 and 4 files, the second file reports 15 + 50/4 =
              // 27 by integer division, and the last reports 40. Skipped files report nothing, so
              // progress jumps at the next imported file.
              progressListener.setProgress(offsetProgress + (i * maxProgress) / files.length);
            }
          }
        }

        //Update a setting, so that we know the default Inspection Lists have been copied
        activity.getSettingsDao().saveSetting(new Setting(SettingType.FINISHED_IMPORTING_INSPECTIONLISTTEMPLATES, true));
      }
    } catch (IOException e) {
      // The finished flag is written after the loop whatever happened to single files; an
      // IOException from listing the folder skips both the loop and the flag.
      e.printStackTrace();
    }
    logger().info("DONE IMPORTING INSPECTIONLISTTEMPLATES");
  }

  //===========================================================================
  //Import initial AssessmentLists
  //===========================================================================
  public static void importAssessmentLists(ChecklistActivity activity, ProgressListener progressListener, int offsetProgress, int maxProgress) {
    // Parses each file in the antwortmoeglichkeiten asset folder into assessment lists and saves
    // them file by file, each in its own transaction. runStartUpChecks calls this on every start,
    // and nothing here checks for an earlier import.
    logger().info("START IMPORTING ASSESSMENTLIST");

    //==========================================================
    //Import the XMLs from the assets
    AssetManager am = activity.getApplicationContext().getAssets();
    try {
      //==========================================================
      //Get the files from the antwortmoeglichkeiten dir
      String[] files = am.list("antwortmoeglichkeiten");
      if (files != null && files.length > 0) {
        // i is the 1-based file position used for progress and is counted for every file.
        int i = 0;
        for (String currentFile : files) {
          i++;
          // ==========================================================
          InputStream is = null;
          try {
            is = am.open("antwortmoeglichkeiten/" + currentFile);
            BufferedInputStream bis = new BufferedInputStream(is);

            // Auto-commit is only turned off after the asset has opened; if opening fails, the
            // catch still calls rollbackAll and auto-commit is set back on below.
            activity.getDatabaseHelper().setAutoCommit(false);

            //Try to parse the template ...
            ArrayList<AssessmentList> result = XmlParser.parseAssessmentLists(bis, null, 100, 100);

            //Collect assessments
            ArrayList<Assessment> assessmentsToSave = new ArrayList<Assessment>();
            if (result != null) {
              for (AssessmentList current : result) {
                // Lists of unknown type add no assessments. They are reported in a long toast that
                // is posted to the UI thread.
                if (current.IsUnknownType()) {
                  logger().error("CheckToImportAssessmentLists", "Unknown AssessmentList Type " + current);
                  final AssessmentList currentFb = current;
                  activity.runOnUiThread(new Runnable() {
                    public void run() {
                      Toast.makeText(activity, "Unknown AssessmentList Type: " + currentFb, Toast.LENGTH_LONG).show();
                    }
                  });
                } else {
                  assessmentsToSave.addAll(current.GetAssessments());
                }
              }

              //Assessments there...
              if (assessmentsToSave.size() > 0) {
                //-----------------------------------------------------------------------
                //Save the whole thing
                logger().info("Result: " + result);
                // Saving happens only when at least one known list contributed assessments; then
                // all parsed lists, unknown ones included, are saved, followed by the collected
                // assessments. Otherwise nothing is written, but the commit still runs.
                logger().info("============== Save Result from XML");

                //Save the AssessmentLists
                activity.getDatabaseHelper().saveAssessmentLists(result);

                //Force save the Assessments
                activity.getDatabaseHelper().saveAssessments(assessmentsToSave);
              }

              //Commit
              activity.getDatabaseHelper().commitAll();
            } else {
              // A null parse result is logged with a null exception and the file name, and its
              // transaction is rolled back.
              logger().error("StartUpChecks CheckToImportAssessmentLists", (Exception) null, currentFile);
              //Roll back
              activity.getDatabaseHelper().rollbackAll();
            }
          } catch (Exception e) {
            logger().error("StartUpChecks CheckToImportAssessmentLists", e, currentFile);
            //Roll back
            activity.getDatabaseHelper().rollbackAll();
          } finally {
            closeQuietly(is);
          }
          // Sits outside the finally, but the catch handles every Exception, so this still runs
          // after each file.
          activity.getDatabaseHelper().setAutoCommit(true);

          //Progress if the listener is not null
          if (progressListener != null) {
            // Example: offset 5, span 15 and 3 files give 10, 15 and 20. Here every file reports,
            // failed ones included.
            progressListener.setProgress(offsetProgress + (i * maxProgress) / files.length);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    logger().info("DONE IMPORTING ASSESSMENTLIST");
  }

  //===========================================================================
  //Check assessment consistency
  //===========================================================================
  private static void checkAssessmentConsistency(ChecklistActivity activity) {
    // Only reads and logs. It reports inspection points whose assessment list or assessment is
    // missing or does not match, then repeated ids across template lists; the database is not
    // changed.
    logger().info("CHECK ASSESSMENTS AND ASSESSMENTLISTS NOW!!!");

    ArrayList<InspectionPoint> allInspectionPoints = new ArrayList<>(activity.getDatabaseHelper().getAllInspectionPoints());
    for (InspectionPoint currentPP : allInspectionPoints) {
      //---------------------------------------------
      //Check for AssessmentList
      if (currentPP.GetAssessmentListId() != null) {
        //Try to find the AssessmentList
        AssessmentList foundAL = activity.getDatabaseHelper().getAssessmentList(currentPP.GetAssessmentListId());

        if (foundAL == null) {
          logger().warn("AssessmentList NULL of " + currentPP);
        }

        if (currentPP.GetAssessmentId() != null) {
          //Try to get the Assessment
          Assessment foundA = activity.getDatabaseHelper().getAssessment(currentPP.GetAssessmentId());
          if (foundA == null) {
            logger().warn("Assessment NULL of PP: " + currentPP);
            // A missing assessment ends the checks for this point, because there is nothing to
            // compare with the list.
            continue;
          }

          //Check whether the Assessment is in the AssessmentList
          if (foundAL != null && !foundAL.GetAssessments().contains(foundA)) {
            logger().warn("Assessment doesnt belong to the AssessmentList! " + currentPP);
          }
        }
      }
      //---------------------------------------------
      //Check if we have a assessment ID only
      if (currentPP.GetAssessmentListId() == null && currentPP.GetAssessmentId() != null) {
        // Reached only for points that have an assessment id but no assessment list id; points
        // with neither are not logged.
        logger().info("PP Got AssessmentId but no AssessmentList ID! " + currentPP);

        //Try to get the Assessment
        Assessment foundA = activity.getDatabaseHelper().getAssessment(currentPP.GetAssessmentId());
        if (foundA == null) {
          logger().warn("Assessment NULL of PP: " + currentPP);
        }
      }

    }
    logger().info("FINISHED CHECKING ASSESSMENT AND ASSESSMENTLIST NOW!!!");


    //----------------------------------------------
    //Check for double IDs
    HashSet<UUID> foundIds = new HashSet<UUID>();
    // One set holds list, label value, section and point ids together. An id reused across these
    // kinds is reported, and so is a label value id shared by two lists; each warning names the
    // list where the repeat was found.
    ArrayList<InspectionList> lists = new ArrayList<>(activity.getDatabaseHelper().getAllTemplateLists());

    for (InspectionList currentList : lists) {
      if (foundIds.contains(currentList.GetId())) {
        logger().warn("DOUBLE PL ID: " + currentList);
      } else {
        foundIds.add(currentList.GetId());
      }

      for (UUID currentLV : currentList.GetStaticAndExtraFields()) {
        if (foundIds.contains(currentLV)) {
          logger().warn("DOUBLE LV ID: " + currentList);
        } else {
          foundIds.add(currentLV);
        }
      }

      for (InspectionSection currentSection : currentList.GetInspectionSections()) {
        if (foundIds.contains(currentSection.GetId())) {
          logger().warn("DOUBLE SEKT ID: " + currentList);
        } else {
          foundIds.add(currentSection.GetId());
        }

        for (InspectionPoint currentPP : currentSection.GetInspectionPoints()) {
          if (foundIds.contains(currentPP.GetId())) {
            logger().warn("DOUBLE PP ID: " + currentList);
          } else {
            foundIds.add(currentPP.GetId());
          }
        }

      }
    }
  }


  //===========================================================================
  //Import initial sample inspections
  //===========================================================================
  public static void putSampleInspections(final ChecklistActivity activity, final Runnable finishRunnable) {
    // Imports only the sample archive for the current language, muster_<language>.zip (for example
    // muster_de.zip). The archive is copied from the muster asset folder into the temp directory,
    // and the copy is handed to SampleZipImporter along with finishRunnable.
    logger().info("START PutSampleInspections");

    //==========================================================
    //Get the assets dir
    AssetManager am = activity.getApplicationContext().getAssets();
    String sampleZipName = null;
    String sampleZipPath = null;
    try {
      String[] files = am.list("muster");
      // The listing only checks that the folder has content; the archive for the language is
      // opened by its name below.
      if (files != null && files.length > 0) {
        //Only import the sample inspection file for the current language
        sampleZipName = "muster" + "_" + activity.getSettingsDao().getSetting(SettingType.LANGUAGE).GetValue() + ".zip";
        sampleZipPath = "muster/" + sampleZipName;
        InputStream is = null;
        is = am.open(sampleZipPath);
        final BufferedInputStream bis = new BufferedInputStream(is);

        //copy the sample file and import it from there
        File sampleFile = new File(FileStorage.getTempDirectory(), sampleZipName);
        // The asset is copied to a real file because the importer is given a File, not a stream.
        FileStorage.copyToFile(bis, sampleFile);
        closeQuietly(bis);

        //===============================================================
        //Import the file
        //===============================================================
        SampleZipImporter.importZip(sampleFile, new File(FileStorage.getSampleDir()), activity, StringIds.musterpruefungen_importieren, finishRunnable, false, false);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, such as no archive for the current language, still runs finishRunnable, so
      // the start-up completion step is not left waiting.
      finishRunnable.run();
    }
  }


  //===========================================================================
  //Get all supported languages codes that textTemplates exist for
  //===========================================================================
  public static ArrayList<String> getSupportedLanguages() {
    // Builds the list once and then returns the same static instance on every call, so a caller
    // changing it changes it for every caller.
    if (languageCodes != null && languageCodes.size() > 0) return languageCodes;

    languageCodes = new ArrayList<String>();
    languageCodes.add("de");
    languageCodes.add("en");
    languageCodes.add("it");
    languageCodes.add("fr");
    languageCodes.add("es");

    return languageCodes;
  }

  //===========================================================================
  //Set the language of templates that have none
  //===========================================================================
  public static void updateTemplateLanguages(final ChecklistActivity activity, final ProgressListener progressListener, int offsetProgress, int maxProgress) {
    //If not already done: set undefined language of templates
    if (!SettingsHelper.getBoolean(activity, "checked_language_of_templates", false)) {
      // Guarded by the checked_language_of_templates flag. Template lists and text templates with
      // an empty language get de, and only their language column is saved.
      ArrayList<InspectionList> lists = new ArrayList<>(activity.getDatabaseHelper().getAllTemplateLists());
      for (InspectionList current : lists) {
        if (StringUtils.isEmpty(current.GetLanguage())) {
          current.SetLanguage("de");
          //Save the column
          try {
            activity.getDatabaseHelper().saveColumn(current, "language");
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      // The per-item isEmpty check runs again before each write, so only templates that really
      // have no language are changed.
      ArrayList<TextTemplate> textTemplates = new ArrayList<>(activity.getDatabaseHelper().getTextTemplatesWithoutLanguage());
      for (TextTemplate current : textTemplates) {
        if (StringUtils.isEmpty(current.GetLanguage())) {
          current.SetLanguage("de");
          //Save the column
          try {
            activity.getDatabaseHelper().saveColumn(current, "language");
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      // The flag is set even if some column saves failed, so those saves are not retried on later
      // starts.
      SettingsHelper.setBoolean(activity, "checked_language_of_templates", true);
    }
  }

  //===========================================================================
  //Check whether the inputstream contains a String
  //For example check whether the InspectionlistTemplate is marked as a user template
  //===========================================================================
  public static boolean streamContains(InputStream inputStream, final String pattern) {
    // Reads the stream in 1024-byte chunks and decodes everything read so far as UTF-8 after each
    // chunk, so a pattern split across two chunks is still found. Returns true as soon as the
    // pattern appears, and false on a read error or when it never appears. The stream is consumed
    // up to that point.
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[1024];

      int n;
      while ((n = inputStream.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        if (out.toString("UTF-8").contains(pattern)) return true;
      }
      if (out.toString("UTF-8").contains(pattern)) return true;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  //===========================================================================
  //Empty start up step
  //===========================================================================
  private static void skipStep(ChecklistActivity activity, ProgressListener progressListener) {
  }

  /**
   * Null is accepted and ignored, and a failing close is only printed, so callers can use this in
   * finally blocks without extra handling.
   */
  private static void closeQuietly(InputStream stream) {
    if (stream == null) return;
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
