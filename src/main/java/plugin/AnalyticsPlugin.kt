package plugin

typealias AnalyticsPlugin = app.analytics.AnalyticsPlugin
