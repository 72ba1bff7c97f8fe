/*
 * File manager of the page /file_manager, loaded by RequireJS (data-main) into #elfinder.
 * A small client of the file API /api/file/browser, which speaks the elFinder 2 protocol
 * (open, mkdir, rename, rm, upload, schedule, file). Needs jQuery and script.min.js of the page.
 */
(function ($) {
    'use strict';

    var URL = '/api/file/browser';
    var root = $('#elfinder');
    var cwd = null;
    var path = [];

    function call(params, done) {
        $.ajax({url: URL, data: params, dataType: 'json', cache: false})
            .done(function (json) {
                if (json && json.error) {
                    showMessage($('<span></span>').text(String(json.error)).html(), true);
                } else if (done) {
                    done(json);
                }
            })
            .fail(function (xhr) {
                showMessage(xhr.responseText || xhr.statusText || 'Error', true);
            });
    }

    function formatSize(size) {
        if (size >= 1048576) {
            return (size / 1048576).toFixed(1) + ' MB';
        }
        return size >= 1024 ? (size / 1024).toFixed(0) + ' kB' : size + ' B';
    }

    function relativePath(name) {
        return path.concat(name ? [name] : []).join('/');
    }

    function open(hash, name) {
        call({cmd: 'open', target: hash || '', init: hash ? 0 : 1}, function (json) {
            cwd = json.cwd;
            window.location.hash = 'elf_' + cwd.hash;
            if (name === '..') {
                path.pop();
            } else if (name) {
                path.push(name);
            } else if (cwd.phash) {
                // Opened by its hash: the folder names come from the parents' tree.
                call({cmd: 'parents', target: cwd.hash}, function (parents) {
                    var byHash = {};
                    $.each(parents.tree || [], function (i, dir) {
                        byHash[dir.hash] = dir;
                    });
                    path = [];
                    for (var dir = cwd; dir && dir.phash; dir = byHash[dir.phash]) {
                        path.unshift(dir.name);
                    }
                    render(json.files || []);
                });
                return;
            } else {
                path = [];
            }
            render(json.files || []);
        });
    }

    function button(html, title, action) {
        return $('<span class="button small"></span>').html(html).attr('title', title).on('click', action);
    }

    function render(files) {
        var table = $('<table class="styledTable"><thead><tr><th></th><th>Name</th><th>Size</th><th>Date</th><th></th></tr></thead><tbody></tbody></table>');
        var body = table.find('tbody');
        var entries = $.grep(files, function (f) {
            return f.phash === cwd.hash;
        });
        entries.sort(function (a, b) {
            var da = a.mime === 'directory' ? 0 : 1, db = b.mime === 'directory' ? 0 : 1;
            return da !== db ? da - db : a.name.localeCompare(b.name);
        });
        if (cwd.phash) {
            body.append($('<tr></tr>').append('<td>&#128193;</td>')
                .append($('<td class="name link"></td>').text('..').on('click', function () {
                    open(cwd.phash, '..');
                })).append('<td></td><td></td><td></td>'));
        }
        $.each(entries, function (i, f) {
            var dir = f.mime === 'directory';
            var row = $('<tr></tr>');
            row.append($('<td></td>').html(dir ? '&#128193;' : '&#128196;'));
            var name = $('<td class="name"></td>').text(f.name);
            if (dir) {
                name.addClass('link').on('click', function () {
                    open(f.hash, f.name);
                });
            } else {
                name = $('<td></td>').append($('<a></a>').text(f.name)
                    .attr('href', URL + '?cmd=file&download=1&target=' + encodeURIComponent(f.hash)));
            }
            row.append(name);
            row.append($('<td class="right"></td>').text(dir ? '' : formatSize(f.size || 0)));
            row.append($('<td></td>').text(f.ts ? new Date(f.ts * 1000).toLocaleString() : ''));
            var actions = $('<td></td>');
            if (!dir) {
                actions.append(button('&#9654;', 'Show', function () {
                    showFile(relativePath(f.name));
                }));
            }
            actions.append(button('+ Item', 'Item', function () {
                window.location.href = '/items/edit?newPath=' + encodeURIComponent(f.hash);
            }));
            if (!dir) {
                actions.append(button('&#128339;', 'Schedule', function () {
                    schedule(f);
                }));
            }
            actions.append(button('&#9998;', 'Rename', function () {
                var newName = prompt(f.name, f.name);
                if (newName && newName !== f.name) {
                    call({cmd: 'rename', target: f.hash, name: newName}, refresh);
                }
            }));
            actions.append($('<span class="deleteX" title="Delete">X</span>').on('click', function () {
                if (confirm(f.name + ' - X ?')) {
                    call({cmd: 'rm', 'targets[]': f.hash}, refresh);
                }
            }));
            if (f.starttime || f.deletetime) {
                actions.append($('<small></small>').text(' ' + (f.starttime || '') + ' - ' + (f.deletetime || '')));
            }
            row.append(actions);
            body.append(row);
        });
        root.empty()
            .append(toolbar())
            .append($('<div class="path"></div>').text('/' + relativePath()))
            .append(table);
    }

    function refresh() {
        call({cmd: 'open', target: cwd.hash}, function (json) {
            cwd = json.cwd;
            render(json.files || []);
        });
    }

    function toolbar() {
        var upload = $('<input type="file" multiple style="display:none"/>').on('change', function () {
            var pending = this.files.length;
            $.each(this.files, function (i, file) {
                var data = new FormData();
                data.append('cmd', 'upload');
                data.append('target', cwd.hash);
                data.append('upload[]', file);
                $.ajax({url: URL, type: 'POST', data: data, processData: false, contentType: false, dataType: 'json'})
                    .fail(function (xhr) {
                        showMessage($('<span></span>').text(file.name + ': ' + (xhr.responseText || xhr.statusText)).html(), true);
                    })
                    .always(function () {
                        if (--pending === 0) {
                            refresh();
                        }
                    });
            });
            this.value = '';
        });
        return $('<div class="toolbar"></div>')
            .append(button('&#8962;', 'Home', function () {
                open('', null);
            }))
            .append(button('&#8635;', 'Refresh', refresh))
            .append(button('+ &#128193;', 'New folder', function () {
                var name = prompt('+ ' + '\uD83D\uDCC1');
                if (name) {
                    call({cmd: 'mkdir', target: cwd.hash, name: name}, refresh);
                }
            }))
            .append(button('&#8679; Upload', 'Upload', function () {
                upload.trigger('click');
            }))
            .append(upload);
    }

    function schedule(f) {
        var toInput = function (value) {
            return value ? String(value).substring(0, 19) : '';
        };
        var html = $('<table></table>')
            .append($('<tr><td>&#9654;</td><td><input type="datetime-local" step="1" id="fmStart"/></td></tr>'))
            .append($('<tr><td>X</td><td><input type="datetime-local" step="1" id="fmDelete"/></td></tr>'))
            .add($('<span class="button">OK</span>').on('click', function () {
                var value = function (id) {
                    var v = $(id).val();
                    return v && v.length === 16 ? v + ':00' : v;
                };
                call({cmd: 'schedule', 'targets[]': f.hash, startDate: value('#fmStart'), deleteDate: value('#fmDelete')}, function () {
                    closeDialog();
                    refresh();
                });
            }));
        showDialog(f.name, html);
        $('#fmStart').val(toInput(f.starttime));
        $('#fmDelete').val(toInput(f.deletetime));
    }

    root.addClass('fileManager');
    var start = /^#elf_(.+)$/.exec(window.location.hash);
    open(start ? decodeURIComponent(start[1]) : '', null);
}(jQuery));
