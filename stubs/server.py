#!/usr/bin/env python3
"""Stand-in for the app's API server, which can't be had here.

    python3 stubs/server.py PORT DATA_FILE      (port 0 takes any free one)

DATA_FILE (JSON) describes the shoots: {"shoots": [{"id", "modelName", "accessToken",
"sessionToken", "photographer": {"fullName", "avatarUrl"}, "retouched": [{"id", "file"}],
"preview" (optional: what the shoot shows before anything is uploaded)}]}. Files named there lie
beside DATA_FILE and are served at /files/NAME; an avatarUrl that starts with / is on this server.
Every answer is computed from that data and from what the server receives. It prints the address
it listens on, then one line per request and per archive link it would mail.
"""
import itertools
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

data_dir = os.path.dirname(os.path.abspath(sys.argv[2]))
with open(sys.argv[2]) as f:
    shoots = {s['id']: s for s in json.load(f)['shoots']}
photos = {}  # photo id -> (shoot id, bytes), in upload order
session_ids = itertools.count(1)


class Refused(Exception):
    pass


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def base(self):
        return 'http://' + self.headers['Host']

    def shoot(self, shoot_id, platform):
        if shoot_id not in shoots:
            raise Refused(404)
        shoot = shoots[shoot_id]
        if platform and self.headers.get('Authorization') != 'Bearer ' + shoot['accessToken']:
            raise Refused(401)
        if not platform and self.headers.get('X-SHOOTING-SESSION') != shoot['sessionToken']:
            raise Refused(401)
        return shoot

    def session_shoot(self):
        token = self.headers.get('X-SHOOTING-SESSION')
        for shoot in shoots.values():
            if shoot['sessionToken'] == token:
                return shoot
        raise Refused(401)

    def uploads(self, shoot):
        return [pid for pid, (sid, _) in photos.items() if sid == shoot['id']]

    def file(self, name):
        with open(os.path.join(data_dir, os.path.basename(name)), 'rb') as f:
            return f.read()

    def answer(self, status, body=b'', kind='application/json'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, method):
        path = self.path.split('?')[0]
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length) if length else b''
        m = re.fullmatch(r'/files/([^/]+)', path)
        if method == 'GET' and m:
            return self.answer(200, self.file(m[1]), 'image/png')
        m = re.fullmatch(r'/api/v1/platform/shoots/([^/]+)(/materials|/sessions)?', path)
        if m:
            shoot = self.shoot(m[1], True)
            if method == 'GET' and m[2] is None:
                uploads = self.uploads(shoot)
                if uploads:
                    preview = {'id': uploads[-1], 'type': 'session'}
                elif shoot.get('retouched'):
                    preview = {'id': shoot['retouched'][0]['id'], 'type': 'retouched'}
                else:
                    preview = shoot.get('preview')
                return self.answer(200, {'modelName': shoot['modelName'], 'photos': len(uploads), 'preview': preview})
            if method == 'GET' and m[2] == '/materials':
                return self.answer(200, [{'id': pid} for pid in self.uploads(shoot)])
            if method == 'POST' and m[2] == '/sessions':
                return self.answer(200, {'sessionId': '%s-%d' % (shoot['id'], next(session_ids))})
        m = re.fullmatch(r'/api/v1/platform/photos/([^/]+)/(original|preview)', path)
        if method == 'GET' and m:
            if m[1] not in photos:
                raise Refused(404)
            shoot_id, content = photos[m[1]]
            self.shoot(shoot_id, True)
            return self.answer(200, content, 'image/png')
        m = re.fullmatch(r'/api/v1/platform/retouched-photos/([^/]+)/preview', path)
        if method == 'GET' and m:
            for shoot in shoots.values():
                for photo in shoot.get('retouched', []):
                    if photo['id'] == m[1]:
                        self.shoot(shoot['id'], True)
                        return self.answer(200, self.file(photo['file']), 'image/png')
            raise Refused(404)
        m = re.fullmatch(r'/api/v1/shooting/photos/([^/]+)', path)
        if method == 'PUT' and m:
            shoot = self.session_shoot()
            photos[m[1]] = (shoot['id'], body)
            url = '%s/api/v1/platform/photos/%s/' % (self.base(), m[1])
            return self.answer(200, {'id': m[1], 'url': url + 'original', 'previewUrl': url + 'preview'})
        m = re.fullmatch(r'/api/v1/shooting/shoots/([^/]+)/(photos|cover|archive-link)', path)
        if m:
            shoot = self.shoot(m[1], False)
            if method == 'GET' and m[2] == 'photos':
                return self.answer(200, {'photos': [
                    {'id': p['id'], 'url': self.base() + '/files/' + p['file'],
                     'previewUrl': self.base() + '/files/' + p['file']} for p in shoot.get('retouched', [])],
                    'expectedAt': None})
            if method == 'GET' and m[2] == 'cover':
                photographer = dict(shoot['photographer'])
                if (photographer.get('avatarUrl') or '').startswith('/'):
                    photographer['avatarUrl'] = self.base() + photographer['avatarUrl']
                return self.answer(200, {'photographer': photographer, 'rating': None})
            if method == 'POST' and m[2] == 'archive-link':
                email = json.loads(body)['email']
                print('archive link for shoot %s mailed to %s: %s/files/archive-%s.zip'
                      % (shoot['id'], email, self.base(), shoot['id']), flush=True)
                return self.answer(204)
        raise Refused(404)

    def handle_method(self):
        try:
            self.route(self.command)
        except Refused as refused:
            self.answer(refused.args[0], {'error': refused.args[0]})
        except (OSError, ValueError, KeyError):
            self.answer(400, {'error': 400})

    do_GET = do_POST = do_PUT = handle_method

    def log_message(self, format, *args):
        print(format % args, flush=True)


server = ThreadingHTTPServer(('localhost', int(sys.argv[1])), Handler)
print('listening on http://localhost:%d' % server.server_address[1], flush=True)
server.serve_forever()
