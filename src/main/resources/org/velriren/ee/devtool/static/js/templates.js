/* HTML of the vulnerability, attack and dependency entries of the summary JSON. Values that the
   server already escaped (value, param, ovalue, originalValue, attack uri) are inserted as they are. */
window.HdivUi = window.HdivUi || {};
(function (ui) {
    function head(status, title, extra) {
        return '<div class="hdiv-item-head"><span class="hdiv-toolbar-status-' + ui.esc(status) + '">' + extra
            + '</span> <b>' + title + '</b></div>';
    }
    function sources(list, valueKey) {
        var html = '';
        for (var i = 0; list && i < list.length; i++) {
            var s = list[i];
            html += '<div class="hdiv-source">' + ui.esc(s.origin || '')
                + (s.param ? ' ' + ui.esc(s.label) + ': <b>' + ui.raw(s.param) + '</b>' : '')
                + (s[valueKey] ? ' value: ' + ui.raw(s[valueKey]) : '') + '</div>';
        }
        return html;
    }
    ui.templates = {
        vulnerability: function (v) {
            return '<div class="hdiv-item">' + head(v.severity, ui.esc(v.name), ui.esc(v.score))
                + '<div>URI: ' + ui.esc(v.uri) + '</div>'
                + (v.value ? '<div>Value: ' + ui.raw(v.value) + '</div>' : '')
                + sources(v.sources, 'ovalue')
                + (v['class'] ? '<div>Where: ' + ui.esc(v.where) + ' <code>' + ui.esc(v['class']) + '</code> line '
                    + ui.esc(v.line) + '</div>' : '')
                + '<div class="hdiv-muted">Hash: ' + ui.esc(v.hash) + '</div></div>';
        },
        attack: function (a) {
            return '<div class="hdiv-item">' + head(a.severity, ui.esc(a.name), ui.esc(a.severity))
                + '<div>URI: ' + ui.raw(a.uri) + '</div>'
                + '<div>Recommended action: ' + ui.esc(a.recommendedAction) + ', action taken: '
                + ui.esc(a.takenAction) + '</div>'
                + (a.value ? '<div>Value: ' + ui.raw(a.value) + '</div>' : '')
                + (a.rules ? '<div>Rules: ' + ui.esc(a.rules) + '</div>' : '')
                + sources(a.sources, 'originalValue') + '</div>';
        },
        dependency: function (d) {
            return '<div class="hdiv-item">' + head(d.severity, ui.esc(d.cve), ui.esc(d.score))
                + '<div>' + ui.esc(d.dependency) + '</div><div>' + ui.raw(d.value) + '</div>'
                + '<div class="hdiv-muted">Hash: ' + ui.esc(d.hash) + '</div></div>';
        }
    };
})(window.HdivUi);
