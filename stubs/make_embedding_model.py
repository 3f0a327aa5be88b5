"""Stand-in for BGE-M3: its weights and its 250k-piece vocabulary can't be had here.

Writes, from the knowledge base in src/main/assets/kb/, the two files EmbeddingService loads:
- embedding/tokenizer_bge.json in the layout BgeM3Tokenizer parses: <s> 0, <pad> 1, </s> 2, <unk> 3,
  then a "▁"+word piece for each word of the guides (and its lower-case form) and a piece for each
  character seen; word pieces score far above characters, so whole words win the best-score
  segmentation;
- embedding/model_bge.onnx: input_ids and attention_mask (int64, [1, n]) -> [1, 1024], the masked
  mean over a fixed table: one pseudo-random unit vector per piece (seeded by its lower-case form),
  scaled by how rare the word is among the guides' sections; zero for the special tokens.
Run by hand when the guides change: /usr/bin/python3 stubs/make_embedding_model.py
(Debian's python3-onnx and python3-numpy).
"""
import hashlib
import json
import math
import pathlib
import re

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

DIMENSION = 1024
CHAR_WEIGHT = 0.1
ASSETS = pathlib.Path(__file__).resolve().parent.parent / "src/main/assets"


def words(text):
    # The tokenizer splits at whitespace; punctuation at either end falls to character pieces.
    return [w for w in (re.sub(r"^\W+|\W+$", "", t) for t in text.split()) if w]


guides = [p.read_text(encoding="utf-8") for p in sorted(ASSETS.glob("kb/*/*.txt"))]
sections = [s for g in guides for s in re.split(r"^#+ ", g, flags=re.M) if s.strip()]
counts, df = {}, {}
for section in sections:
    found = words(section)
    # a capitalised word also gets its lower-case piece, as a question uses it mid-sentence
    for w in found + [w.lower() for w in found if w != w.lower()]:
        counts[w] = counts.get(w, 0) + 1
    for w in {w.lower() for w in found}:
        df[w] = df.get(w, 0) + 1
total = sum(counts.values())
chars = sorted({c for g in guides for c in g if not c.isspace()} | {"▁"})
word_list = sorted(counts, key=lambda w: (-counts[w], w))

vocab = [["<s>", 0.0], ["<pad>", 0.0], ["</s>", 0.0], ["<unk>", -100.0]]
vocab += [["▁" + w, round(math.log(counts[w] / total), 2)] for w in word_list]
vocab += [[c, -20.0] for c in chars]
tokenizer = {"model": {"type": "Unigram", "unk_id": 3, "vocab": vocab}}
(ASSETS / "embedding/tokenizer_bge.json").write_text(
    json.dumps(tokenizer, ensure_ascii=False, separators=(",", ":")), encoding="utf-8")


def vector(key, weight):
    seed = int.from_bytes(hashlib.sha256(key.encode()).digest()[:8], "little")
    v = np.random.default_rng(seed).standard_normal(DIMENSION)
    return v / np.linalg.norm(v) * weight


table = np.zeros((len(vocab), DIMENSION), dtype=np.float32)
for i, (piece, _) in enumerate(vocab[4:], start=4):
    word = piece[1:].lower()
    if piece.startswith("▁") and word in df:
        table[i] = vector(word, math.log(1 + len(sections) / df[word]))
    else:
        table[i] = vector(piece.lower(), CHAR_WEIGHT)

nodes = [
    helper.make_node("Gather", ["table", "input_ids"], ["vectors"]),
    helper.make_node("Cast", ["attention_mask"], ["mask"], to=TensorProto.FLOAT),
    helper.make_node("Unsqueeze", ["mask", "last_axis"], ["mask3"]),
    helper.make_node("Mul", ["vectors", "mask3"], ["masked"]),
    helper.make_node("ReduceSum", ["masked", "token_axis"], ["summed"], keepdims=0),
    helper.make_node("ReduceSum", ["mask", "token_axis"], ["tokens"], keepdims=1),
    helper.make_node("Div", ["summed", "tokens"], ["sentence_embedding"]),
]
graph = helper.make_graph(
    nodes, "bge_m3_stand_in",
    [helper.make_tensor_value_info("input_ids", TensorProto.INT64, [1, "n"]),
     helper.make_tensor_value_info("attention_mask", TensorProto.INT64, [1, "n"])],
    [helper.make_tensor_value_info("sentence_embedding", TensorProto.FLOAT, [1, DIMENSION])],
    [numpy_helper.from_array(table, "table"),
     numpy_helper.from_array(np.array([2], dtype=np.int64), "last_axis"),
     numpy_helper.from_array(np.array([1], dtype=np.int64), "token_axis")])
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
onnx.checker.check_model(model)
onnx.save(model, str(ASSETS / "embedding/model_bge.onnx"))
print(f"{len(vocab)} pieces, {len(sections)} sections")
