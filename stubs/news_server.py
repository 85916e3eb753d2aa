# Stand-in for the shop's news server: GET /bs/api/news?after=N answers the items of the data file
# with id > N and "last", the highest id; other paths serve files from stubs/; anything else is 404.
# python3 stubs/news_server.py PORT stubs/news.json
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlparse, parse_qs

here = os.path.dirname(os.path.abspath(__file__))

class News(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        f = os.path.join(here, u.path.lstrip('/'))
        if u.path == '/bs/api/news':
            after = int(parse_qs(u.query).get('after', ['-1'])[0])
            items = json.load(open(sys.argv[2], encoding='utf-8'))
            body = json.dumps({'items': [i for i in items if i['id'] > after],
                               'last': max([i['id'] for i in items], default=after)}).encode()
        elif os.path.isfile(f):
            body = open(f, 'rb').read()
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

HTTPServer(('127.0.0.1', int(sys.argv[1])), News).serve_forever()
