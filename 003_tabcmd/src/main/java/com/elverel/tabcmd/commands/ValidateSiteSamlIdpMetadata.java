/*
 * Asks the server to check site SAML identity-provider metadata and lists the sites it returns.
 * execute copies each optional filter into a field, leaving null or -1 when the option is absent,
 * logs in, and sends all filters as URL parameters on a GET to VALIDATE_SITESAML_IDP_CERTIFICATES.
 * It then walks the XML reply and logs each site's name and URL namespace in one message.
 * getOptions declares the four filters, and its help texts name the server settings that each
 * filter relates to.
 */
package com.elverel.tabcmd.commands;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.elverel.commandline.commons.CommandLineUtils;
import com.elverel.tabcmd.ServerApi;
import com.elverel.tabcmd.http.HttpRequest;
import com.elverel.tabcmd.http.StringParams;
import com.elverel.tabcmd.session.Session;
import com.elverel.utils.StringUtils;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class ValidateSiteSamlIdpMetadata extends TabcmdCommand {

  /**
   * Used only to build help text; execute does not check --digest-algorithms values against this
   * list.
   */
  private static final List<String> ALLOWED_ALGORITHMS =
      ImmutableList.<String> of("sha1", "sha256");
  /**
   * These three setting names appear only inside option help text.
   */
  private static final String WGSERVER_SAML_BLOCKLISTED_ALGORITHMS_SETTING =
      "wgserver.saml.blocklisted_digest_algorithms";
  private static final String WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE =
      "wgserver.saml.min_allowed.rsa_key_size";
  private static final String WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE =
      "wgserver.saml.min_allowed.elliptic_curve_size";

  private String m_digestAlgorithms;
  /**
   * -1 marks "not given" and is sent to the server as it is, like the curve-size field below.
   */
  private int m_minAllowedRSAKeySize = -1;
  private int m_minAllowedEllipticCurveSize = -1;
  private String m_siteNames;

  @Override
  public HttpRequest execute(final Session session, final CommandLine commands,
      final List<String> args) {
    if (commands.hasOption("digest-algorithms")) {
      // Several values are combined into one string by StringUtils.encodeArrayToString before
      // being sent.
      m_digestAlgorithms =
          StringUtils.encodeArrayToString(commands.getOptionValues("digest-algorithms"));
    }

    if (commands.hasOption("min-allowed-rsa-key-size")) {
      // Throws IntegerFormatException on non-integer input. getOptionValue returns only the first
      // value if several are given.
      m_minAllowedRSAKeySize =
          CommandLineUtils.getIntOption(commands, "min-allowed-rsa-key-size", null);
    }

    if (commands.hasOption("min-allowed-elliptic-curve-size")) {
      m_minAllowedEllipticCurveSize =
          CommandLineUtils.getIntOption(commands, "min-allowed-elliptic-curve-size", null);
    }

    if (commands.hasOption("site-names")) {
      m_siteNames = StringUtils.encodeArrayToString(commands.getOptionValues("site-names"));
    }

    // Login comes after parsing, so a non-integer size fails before any server call.
    session.login();

    final StringParams urlParams = session.getDefaultUrlParams();
    urlParams.putStringPart("format", "xml");
    urlParams.putStringPart("digest_algorithms", m_digestAlgorithms);
    urlParams.putStringPart("min_allowed_rsa_key_size", m_minAllowedRSAKeySize);
    urlParams.putStringPart("min_allowed_elliptic_curve_size", m_minAllowedEllipticCurveSize);
    urlParams.putStringPart("site_names", m_siteNames);

    HttpRequest request =
        session.createRequest(Session.RequestType.GET, ServerApi.VALIDATE_SITESAML_IDP_CERTIFICATES,
            urlParams, null);

    request = session.execute(request);
    final Document doc = request.getXMLResponse();

    final StringBuilder sb = new StringBuilder();
    // Only direct "site" children of the root are read; a site missing either a name or a
    // url_namespace child is skipped without notice.
    for (final Element e : doc.getRootElement().elements("site")) {
      final Node sitename = e.selectSingleNode("name");
      final Node siteurl = e.selectSingleNode("url_namespace");
      if (sitename != null && siteurl != null) {
        String displayName = sitename.getText();
        String displayUrl = siteurl.getText();
        // An empty namespace is shown as two double quotes, e.g. name "Default" with url_namespace
        // "" prints `""` instead of a blank.
        if (displayUrl.isEmpty()) {
          displayUrl = "\"\"";
        }

        // Reuses the listsites output format, with the line separator, name and URL as its
        // arguments.
        sb.append(m_i18n.getString("listsites.output", m_nl, displayName, displayUrl));
      }
    }
    // All sites go out in a single log call, which is an empty message when none qualify.
    m_logger.info(sb.toString());
    return request;
  }

  @Override
  public String getName() {
    return "validateidpmetadata";
  }

  @Override
  public String getUsage() {
    return "tabcmd validateidpmetadata [options]";
  }

  @Override
  public String getShortDescription() {
    return m_i18n.getString("validateidpmetadata.short_description");
  }

  @Override
  public String getDescription() {
    return getShortDescription();
  }

  @Override
  public Options getOptions(final Options o) {
    OptionBuilder.withLongOpt("digest-algorithms");
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("ALGORITHMS");
    OptionBuilder.withDescription(m_i18n.getString("validateidpmetadata.options.digest_algorithms",
        "ALGORITHM", Joiner.on(", ").join(ALLOWED_ALGORITHMS),
        WGSERVER_SAML_BLOCKLISTED_ALGORITHMS_SETTING));
    o.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt("min-allowed-rsa-key-size");
    // Declared with hasArgs like the other options, so the parser accepts several sizes even
    // though execute reads just one.
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("SIZE");
    OptionBuilder.withDescription(m_i18n.getString(
        "validateidpmetadata.options.min_allowed_rsa_key_size",
        WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE));
    o.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt("min-allowed-elliptic-curve-size");
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("SIZE");
    OptionBuilder.withDescription(m_i18n.getString(
        "validateidpmetadata.options.min_allowed_elliptic_curve_size",
        WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE));
    o.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt("site-names");
    OptionBuilder.hasArgs();
    OptionBuilder.withArgName("SITENAMES");
    OptionBuilder.withDescription(m_i18n.getString("validateidpmetadata.options.site_names"));
    o.addOption(OptionBuilder.create());
    return o;
  }
}
