/* Renders the summary JSON ({vulnerabilities|attacks|dependencies: {num, status, list}}) into the
   lists of the configuration page or the report */
window.HdivUi = window.HdivUi || {};
(function (ui) {
    var kinds = { vulnerabilities: 'vulnerability', attacks: 'attack', dependencies: 'dependency' };
    ui.renderSummary = function (summary) {
        for (var kind in kinds) {
            var target = document.getElementById('hdiv-' + kind + '-list');
            if (!target) {
                continue;
            }
            var part = summary && summary[kind];
            if (!part || !part.list || part.list.length === 0) {
                target.innerHTML = '<p class="hdiv-muted">There are no ' + kind + '.</p>';
                continue;
            }
            var html = '';
            for (var i = 0; i < part.list.length; i++) {
                html += ui.templates[kinds[kind]](part.list[i]);
            }
            target.innerHTML = html;
            var count = document.getElementById('hdiv-' + kind + '-num');
            if (count) {
                count.textContent = part.num;
            }
        }
    };
    ui.ready(function () {
        var data = document.getElementById('hdiv-summary-data');
        if (data) {
            ui.renderSummary(JSON.parse(data.textContent));
            return;
        }
        var holder = document.querySelector('[data-hdiv-summary-url]');
        if (holder) {
            ui.get(holder.getAttribute('data-hdiv-summary-url'), function (text) {
                try {
                    ui.renderSummary(JSON.parse(text));
                } catch (e) {
                    ui.message('The vulnerabilities could not be read');
                }
            });
        }
    });
})(window.HdivUi);
