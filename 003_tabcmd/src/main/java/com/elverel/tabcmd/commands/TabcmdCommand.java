/*
 * Base class for the tabcmd commands: it holds the site-role names, the map from legacy role names
 * to current ones, and the allowed-value lists that subclasses use to check and describe options.
 * Each instance also carries a logger, a localized string source and the platform line separator.
 * Subclasses implement execute, which receives the session, the parsed command line and the
 * remaining arguments and may return null, and they override needsSession when no server session
 * is wanted.
 */
package com.elverel.tabcmd.commands;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elverel.commandline.commons.LocalizedString;
import com.elverel.commandline.commons.commands.Command;
import com.elverel.tabcmd.TabcmdLocalizedString;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.session.Session;

import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TabcmdCommand extends Command {

  /**
   * ServerAdministrator is an allowed role value, but SyncGroup refuses it after parsing.
   */
  protected static final String SERVER_ADMINISTRATOR = "ServerAdministrator";
  protected static final String UNLICENSED = "Unlicensed";
  protected static final String SITE_ADMINISTRATOR_CREATOR_NEW = "SiteAdministratorCreator";
  protected static final String CREATOR_NEW = "Creator";
  protected static final String SITE_ADMINISTRATOR_OLD = "SiteAdministrator";
  protected static final String SITE_ADMINISTRATOR_EXPLORER_NEW = "SiteAdministratorExplorer";
  protected static final String PUBLISHER_OLD = "Publisher";
  protected static final String EXPLORER_CAN_PUBLISH_NEW = "ExplorerCanPublish";
  protected static final String INTERACTOR_OLD = "Interactor";
  protected static final String EXPLORER_NEW = "Explorer";
  protected static final String VIEWER_NEW = "Viewer";
  public static final String FILE_AUTOCOMPLETE_LABEL = "FILE";

  // Maps legacy site role names to their current equivalents
  protected static final Map<String, String> OLD_TO_NEW_SITE_ROLE =
      ImmutableMap.<String, String> builder()
          .put(SITE_ADMINISTRATOR_OLD, SITE_ADMINISTRATOR_EXPLORER_NEW)
          .put(PUBLISHER_OLD, EXPLORER_CAN_PUBLISH_NEW).put(INTERACTOR_OLD, EXPLORER_NEW).build();
  /**
   * Both legacy and current names are accepted, so a value passing this list may still need
   * OLD_TO_NEW_SITE_ROLE. The order here is also the order shown in SyncGroup's role help.
   */
  protected static final List<String> ALLOWED_SITE_ROLES = ImmutableList.<String> of(
      SERVER_ADMINISTRATOR, SITE_ADMINISTRATOR_CREATOR_NEW, SITE_ADMINISTRATOR_EXPLORER_NEW,
      SITE_ADMINISTRATOR_OLD, CREATOR_NEW, EXPLORER_CAN_PUBLISH_NEW, PUBLISHER_OLD, EXPLORER_NEW,
      INTERACTOR_OLD, VIEWER_NEW, UNLICENSED);

  /**
   * Mixes current level names with the legacy name Interactor.
   */
  protected static final List<String> ALLOWED_LICENSE_LEVELS_FULL = ImmutableList.<String> of(
      CREATOR_NEW, EXPLORER_NEW, INTERACTOR_OLD, VIEWER_NEW, UNLICENSED);

  /**
   * Keyed by getClass(), so log output is attributed to the concrete subclass, not to this base
   * class.
   */
  protected final Log m_logger = LogFactory.getLog(getClass());
  protected final LocalizedString m_i18n = TabcmdLocalizedString.getInstance();
  protected final String m_nl = System.lineSeparator();

  /**
   * Returns the last request made, or null; UpgradeThumbnails and Version both return null.
   */
  public abstract HttpRequest execute(final Session session, final CommandLine commands,
      final List<String> args);

  /**
   * Defaults to true; Version overrides it to false.
   */
  public boolean needsSession() {
    return true;
  }
}
