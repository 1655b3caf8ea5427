/* Configuration page: the control actions and the tabs that load their JSON */
window.HdivUi = window.HdivUi || {};
(function (ui) {
    var loaded = {};

    function control(path) {
        ui.get(path, function (text, status) {
            ui.message(status === 200 ? text : 'Error ' + status + ' for ' + path);
        });
    }

    function renderAdvanced(target, text) {
        var data = JSON.parse(text);
        var html = '<input class="hdiv-filter" data-hdiv-filter="hdiv-advanced-table" placeholder="Filter">'
            + '<table class="hdiv-table" id="hdiv-advanced-table"><thead><tr><th>Property</th><th>Value</th>'
            + '<th>Impact</th><th>Description</th></tr></thead><tbody>';
        for (var i = 0; i < data.list.length; i++) {
            var p = data.list[i];
            var input;
            if (p.type === 'select') {
                input = '<select data-hdiv-property="' + ui.esc(p.propertyName) + '"' + (p.fixed ? ' disabled' : '') + '>';
                for (var j = 0; j < p.values.length; j++) {
                    input += '<option' + (p.values[j].selected ? ' selected' : '') + '>' + ui.esc(p.values[j].value) + '</option>';
                }
                input += '</select>';
            } else {
                input = '<input data-hdiv-property="' + ui.esc(p.propertyName) + '" value="' + ui.esc(p.value) + '"'
                    + (p.fixed ? ' disabled' : '') + '>';
            }
            html += '<tr><td>' + ui.esc(p.propertyName) + '</td><td>' + input + '</td><td>' + ui.esc(p.impact)
                + '</td><td>' + ui.raw(p.desc) + '</td></tr>';
        }
        target.innerHTML = html + '</tbody></table>';
    }

    function renderRule(target, text) {
        var data = JSON.parse(text);
        var html = '<h4>' + ui.esc(data.type) + '</h4><div>' + ui.raw(data.analyzerStatus) + '</div>';
        var props = data.analyzerProperties || {};
        html += '<table class="hdiv-table">';
        for (var key in props) {
            html += '<tr><td>' + ui.esc(key) + '</td><td>' + ui.raw(props[key]) + '</td></tr>';
        }
        target.innerHTML = html + '</table>';
    }

    function renderClassifiers(target, text) {
        var list = JSON.parse(text);
        var html = '';
        for (var i = 0; i < list.length; i++) {
            var id = ui.esc(list[i].id);
            html += '<div class="hdiv-item">' + id + ' (' + (list[i].enabled ? 'enabled' : 'disabled') + ') '
                + '<button data-hdiv-sensitive="toggle/' + id + '">Toggle</button> '
                + '<button data-hdiv-sensitive="delete/' + id + '">Delete</button></div>';
        }
        target.innerHTML = html || '<p class="hdiv-muted">There are no classifiers.</p>';
    }

    var tabs = {
        'hdiv-tab-advanced': ['advanced', renderAdvanced],
        'hdiv-tab-instrumentation': ['instrumentation', ui.renderJson],
        'hdiv-tab-coverage': ['coverage', ui.renderJson],
        'hdiv-tab-api': ['api_dashboard', ui.renderJson],
        'hdiv-tab-sensitive': ['../sensitive/classifications/', renderClassifiers]
    };

    function load(id, force) {
        var tab = tabs[id];
        var target = document.getElementById(id + '-content');
        if (!tab || !target || (loaded[id] && !force)) {
            return;
        }
        loaded[id] = true;
        ui.get(tab[0], function (text) {
            try {
                tab[1](target, text);
            } catch (e) {
                target.textContent = 'No data';
            }
        });
    }

    ui.onTab = function (id) {
        load(id, false);
    };

    ui.ready(function () {
        if (!document.getElementById('hdiv-configuration')) {
            return;
        }
        document.addEventListener('change', function (e) {
            var el = e.target;
            var path = el.getAttribute('data-hdiv-control');
            if (path) {
                if (el.type === 'checkbox') {
                    control(path + (el.checked ? 'enable' : 'disable'));
                } else {
                    control(path + el.value);
                }
            }
            var property = el.getAttribute('data-hdiv-property');
            if (property) {
                control('../control/configuration/' + property + '/' + encodeURIComponent(el.value));
            }
            var flag = el.getAttribute('data-hdiv-flag');
            if (flag) {
                control('../control/configuration/' + flag + '/' + el.checked);
            }
        });
        document.addEventListener('click', function (e) {
            var el = e.target;
            var rule = el.getAttribute && el.getAttribute('data-hdiv-rule');
            if (rule) {
                e.preventDefault();
                ui.get(rule, function (text) {
                    renderRule(document.getElementById('hdiv-rule-details'), text);
                });
            }
            var sensitive = el.getAttribute && el.getAttribute('data-hdiv-sensitive');
            if (sensitive) {
                e.preventDefault();
                ui.get('../sensitive/' + sensitive, function (text) {
                    ui.message(text);
                    load('hdiv-tab-sensitive', true);
                });
            }
            var action = el.getAttribute && el.getAttribute('data-hdiv-get');
            if (action) {
                e.preventDefault();
                control(action);
            }
        });
    });
})(window.HdivUi);
