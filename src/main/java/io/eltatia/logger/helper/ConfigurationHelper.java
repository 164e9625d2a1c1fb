package io.eltatia.logger.helper;

import io.eltatia.helper.StringHelper;
import io.eltatia.helper.UUIDHelper;
import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.model.AppNodeConfiguration;
import io.eltatia.logger.model.GitHubDeployment;
import io.eltatia.logger.model.LocalConfiguration;
import io.eltatia.logger.model.LoggerConfiguration;
import io.eltatia.logger.provider.LoggerProvider;
import io.eltatia.logger.provider.io.JsonNode;
import io.eltatia.logger.provider.io.PrettyJsonNode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ConfigurationHelper {
    public static final GitHubDeployment parseGitHubDeployment(final Map<String, String> prop) {
        GitHubDeployment gitHubDeployment = null;
        if (prop.containsKey("github.host") && !prop.get("github.host").trim().isEmpty()) {
            gitHubDeployment = gitHubDeployment != null ? gitHubDeployment : new GitHubDeployment();
            gitHubDeployment.setHost(prop.get("github.host"));
        }
        if (prop.containsKey("github.repository") && !prop.get("github.repository").trim().isEmpty()) {
            gitHubDeployment = gitHubDeployment != null ? gitHubDeployment : new GitHubDeployment();
            gitHubDeployment.setRepository(prop.get("github.repository"));
        }
        if (prop.containsKey("github.branch") && !prop.get("github.branch").trim().isEmpty()) {
            gitHubDeployment = gitHubDeployment != null ? gitHubDeployment : new GitHubDeployment();
            gitHubDeployment.setBranch(prop.get("github.branch"));
        }
        if (prop.containsKey("github.commit") && !prop.get("github.commit").trim().isEmpty()) {
            gitHubDeployment = gitHubDeployment != null ? gitHubDeployment : new GitHubDeployment();
            gitHubDeployment.setCommit(prop.get("github.commit"));
        }
        if (prop.containsKey("github.source-paths") && !prop.get("github.source-paths").trim().isEmpty()) {
            gitHubDeployment = gitHubDeployment != null ? gitHubDeployment : new GitHubDeployment();
            final String[] array = StringHelper.split(prop.get("github.source-paths"), ',');
            for (int i = 0; i < array.length; i++) {
                array[i] = array[i].trim();
            }
            gitHubDeployment.setSourcePaths(array);
        }
        return gitHubDeployment;
    }

    public static final AppNodeConfiguration parseAppNodeConfiguration(final Map<String, String> prop) {
        final AppNodeConfiguration appNodeConfiguration = new AppNodeConfiguration();

        if (prop.containsKey("app-node.http-header-id-type") && !prop.get("app-node.http-header-id-type").trim().isEmpty()) {
            appNodeConfiguration.setHttpHeaderIdType(Integer.parseInt(prop.get("app-node.http-header-id-type").trim()));
        }
        if (prop.containsKey("app-node.application-name") && !prop.get("app-node.application-name").trim().isEmpty()) {
            appNodeConfiguration.setApplicationName(prop.get("app-node.application-name"));
        }
        if (prop.containsKey("app-node.host-id") && !prop.get("app-node.host-id").trim().isEmpty()) {
            appNodeConfiguration.setHostId(prop.get("app-node.host-id"));
        }
        return appNodeConfiguration;
    }

    public static final LoggerConfiguration parseLoggerConfiguration(final Map<String, String> prop) {
        final LoggerConfiguration loggerConfiguration = new LoggerConfiguration();

        if (prop.containsKey("logger.file-name") && !prop.get("logger.file-name").trim().isEmpty()) {
            loggerConfiguration.setFileName(prop.get("logger.file-name"));
        }
        if (prop.containsKey("logger.file-max-length") && !prop.get("logger.file-max-length").trim().isEmpty()) {
            loggerConfiguration.setFileMaxLength(Long.parseLong(prop.get("logger.file-max-length").trim()));
        }
        if (loggerConfiguration.getFileMaxLength() < (1024L * 1024 * 10)) {
            loggerConfiguration.setFileMaxLength(1024L * 1024 * 10);
        }
        if (prop.containsKey("logger.print-stdout") && !prop.get("logger.print-stdout").trim().isEmpty()) {
            loggerConfiguration.setPrintStdout(Boolean.parseBoolean(prop.get("logger.print-stdout").trim()));
        }
        if (prop.containsKey("logger.print-file") && !prop.get("logger.print-file").trim().isEmpty()) {
            loggerConfiguration.setPrintFile(Boolean.parseBoolean(prop.get("logger.print-file").trim()));
        }
        if (prop.containsKey("logger.log-date-time-format") && !prop.get("logger.log-date-time-format").trim().isEmpty()) {
            loggerConfiguration.setLogDateTimeFormat(prop.get("logger.log-date-time-format"));
        }
        if (prop.containsKey("logger.log-async") && !prop.get("logger.log-async").trim().isEmpty()) {
            loggerConfiguration.setLogAsync(Boolean.parseBoolean(prop.get("logger.log-async").trim()));
        }
        if (prop.containsKey("logger.log-light") && !prop.get("logger.log-light").trim().isEmpty()) {
            loggerConfiguration.setLogLight(Boolean.parseBoolean(prop.get("logger.log-light").trim()));
        }
        if (prop.containsKey("logger.log-pretty") && !prop.get("logger.log-pretty").trim().isEmpty()) {
            loggerConfiguration.setLogPretty(Boolean.parseBoolean(prop.get("logger.log-pretty").trim()));
        }
        if (prop.containsKey("logger.log-sanitizer-patterns") && !prop.get("logger.log-sanitizer-patterns").trim().isEmpty()) {
            final String[] array = StringHelper.split(prop.get("logger.log-sanitizer-patterns"), ',');
            for (int i = 0; i < array.length; i++) {
                array[i] = array[i].trim();
            }
            loggerConfiguration.setLogSanitizerPatterns(array);
        }
        return loggerConfiguration;
    }

    public static final LocalConfiguration parseLocalConfiguration(final Map<String, String> prop) {
        final LocalConfiguration localConfiguration = new LocalConfiguration();
        if (prop.containsKey("local.app-key") && !prop.get("local.app-key").trim().isEmpty()) {
            localConfiguration.setAppKey(prop.get("local.app-key"));
        }
        if (prop.containsKey("local.url-log-sample") && !prop.get("local.url-log-sample").trim().isEmpty()) {
            localConfiguration.setUrlLogSample(prop.get("local.url-log-sample"));
        }
        return localConfiguration;
    }

    public static final Map<String, Object> parseBootInfo(final Map<String, String> prop) {
        if (prop.containsKey("boot-info") && !prop.get("boot-info").trim().isEmpty()) {
            return parseKeyValueString(prop.get("boot-info"), ";", "=");
        }
        return null;
    }

    public static final String createLogHead(final LoggerProvider loggerProvider) {
        final StringBuilder buffer = new StringBuilder();

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        sdf.setTimeZone(PreDefinition.TimeZoneUTC);
        final String utcTime = sdf.format(System.currentTimeMillis());

        buffer.append(utcTime);
        buffer.append('|');
        buffer.append('|');
        buffer.append(UUIDHelper.getShortUUID());
        buffer.append('|');
        buffer.append('|');
        if (loggerProvider.getLoggerConfiguration().getLogLight()) {
            buffer.append(PreDefinition.TYPE.CONF.getValue());
        } else {
            buffer.append(PreDefinition.TYPE.CONF);
        }
        buffer.append('|');
        buffer.append('|');

        final Map<String, Object> configs = new HashMap<>();
        configs.put("LoggerConfig", loggerProvider.getLoggerConfiguration());
        configs.put("AppNodeConfig", loggerProvider.getAppNodeConfiguration());
        configs.put("BootInfo", loggerProvider.getBootInfo());
        configs.put("Github", loggerProvider.getGithub());

        final List<?> configList = Arrays.asList(configs);
        if (loggerProvider.getLoggerConfiguration().getLogPretty()) {
            buffer.append('\n');
            PrettyJsonNode.writeAsString(buffer, configList);
        } else {
            JsonNode.writeAsString(buffer, configList);
        }
        buffer.append("\u0003\n");
        return buffer.toString();
    }

    public static Map<String, Object> parseKeyValueString(final String input, final String entryDelimiter,
                                                          final String keyValueDelimiter) {
        final Map<String, Object> extraInfo = new HashMap<>();
        final String[] entries = input.split(Pattern.quote(entryDelimiter));
        int delimiterIndex;
        String key;
        String value;
        for (String entry : entries) {
            delimiterIndex = entry.indexOf(keyValueDelimiter);
            if (delimiterIndex != -1) {
                key = entry.substring(0, delimiterIndex).trim();
                value = entry.substring(delimiterIndex + 1).trim();
                extraInfo.put(key, value);
            }
        }
        return extraInfo;
    }
}
